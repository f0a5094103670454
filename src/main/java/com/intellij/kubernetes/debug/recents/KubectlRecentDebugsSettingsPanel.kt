/*
 * A settings panel that lists saved kubectl debug templates in a two-column table and lets the
 * user add, edit and remove them through KubectlEditRecentDebugDialog. Add, edit and remove change
 * only the table model. reset loads the project's KubernetesRecentDebugsParametersService
 * templates into the table, isModified compares the two lists, and apply writes a copy of the rows
 * back to the service. After each action a row is selected again when one exists.
 */
package com.intellij.kubernetes.debug.recents

import com.intellij.kubernetes.debug.getPrintableCliCommand
import com.intellij.kubernetes.debug.toNormal
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.ui.settings.KubernetesSettingsPanel
import com.intellij.openapi.project.Project
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout

class KubectlRecentDebugsSettingsPanel(private val project: Project) : KubernetesSettingsPanel(BorderLayout())  {

  private val table = TableView<KubectlDebugRecentParametersTemplate>()

  init {
    table.setShowGrid(false)
    table.setModelAndUpdateColumns(
      ListTableModel(NameColumnInfo(), ParametersColumnInfo(project)))

    add(
      ToolbarDecorator
        .createDecorator(table).disableUpDownActions()
        .setAddAction { doAdd() }
        .setRemoveAction { doRemove() }
        .setEditAction { doEdit() }
        .createPanel(), BorderLayout.CENTER)
  }

  private fun doEdit () {
    val rowIndex = table.selectedRow
    val tableModel = table.listTableModel
    // Returns when nothing is selected, since selectedRow is then -1.
    if (rowIndex < 0 || rowIndex >= tableModel.items.size) {
      return
    }

    val debugParameters = tableModel.items[rowIndex]
    val dialog = KubectlEditRecentDebugDialog(project, debugParameters)
    val result = dialog.showAndGet()
    if (!result) {
      return
    }

    val updatedDebugParameters = dialog.getEnteredDebugParameters()

    // Update table
    tableModel.removeRow(rowIndex)
    // Removing and then inserting at the same index swaps the entry in place and keeps the row
    // order.
    tableModel.insertRow(rowIndex, updatedDebugParameters)
    table.selectionModel.setSelectionInterval(rowIndex, rowIndex)
  }

  private fun doRemove() {
    val selectedRows = table.selectedRows
    if (selectedRows.isEmpty()) {
      return
    }

    val tableModel = table.listTableModel
    val rowIndexesDescending = selectedRows.sortedDescending()

    // Remove from bottom rows to top so that remaining indexes point to the same objects
    for (rowIndex in rowIndexesDescending) {
      tableModel.removeRow(rowIndex)
    }

    // The list is sorted descending, so last() is the lowest index. For example, removing rows 2
    // and 3 from four rows leaves two, so row 1 is selected. Removing rows 1 and 3 leaves row 1 in
    // range, so row 1 stays selected.
    val lowestRemovedIndex = rowIndexesDescending.last()
    val indexToSelect = when {
      lowestRemovedIndex < tableModel.rowCount -> lowestRemovedIndex
      else -> tableModel.rowCount - 1
    }

    // When the table is now empty, indexToSelect is -1 and no row is selected.
    if (indexToSelect >= 0) {
      table.selectionModel.setSelectionInterval(indexToSelect, indexToSelect)
    }
  }

  private fun doAdd() {
    val dialog = KubectlEditRecentDebugDialog(project, null)
    if (dialog.showAndGet()) {
      val params = dialog.getEnteredDebugParameters()
      // New entries go to the top of the list.
      table.listTableModel.insertRow(0, params)
      table.selectionModel.setSelectionInterval(0, 0)
    }
  }

  /**
   * Compares entries with data-class equality, field by field, and not by object identity.
   */
  override fun isModified(): Boolean {
    val service = KubernetesRecentDebugsParametersService.getInstance(project)

    val oldTemplatesList = service.templates
    val newTemplatesList: List<KubectlDebugRecentParametersTemplate> = table.listTableModel.items

    // Compare sizes first, then the lists themselves
    return oldTemplatesList.size != newTemplatesList.size || oldTemplatesList != newTemplatesList
  }

  override fun apply() {
    val instance = KubernetesRecentDebugsParametersService.getInstance(project)
    // A copy: the table's own list changes with its rows, also when the edits are then cancelled.
    val items = table.listTableModel.items.toList()
    instance.rewriteTemplatesList(items)
  }

  override fun reset() {
    val instance = KubernetesRecentDebugsParametersService.getInstance(project)
    // Copies the list, so edits to the table do not change the service's own list before apply.
    table.listTableModel.items = instance.templates.toMutableList()
  }

  private class NameColumnInfo : ColumnInfo<KubectlDebugRecentParametersTemplate, String>(message("kubectl.debug.settings.recents.table.column.name.title")) {
    override fun valueOf(item: KubectlDebugRecentParametersTemplate): String {
      return item.name
    }

    /**
     * Cells are read-only; changes go only through the edit dialog.
     */
    override fun isCellEditable(item: KubectlDebugRecentParametersTemplate): Boolean {
      return false
    }
  }

  private class ParametersColumnInfo(private val project: Project) : ColumnInfo<KubectlDebugRecentParametersTemplate, String>(message("kubectl.debug.settings.recents.table.column.command.title")) {
    override fun valueOf(item: KubectlDebugRecentParametersTemplate): String {
      // A template has no namespace or pod, so placeholders fill those parts of the printed
      // command.
      return getPrintableCliCommand(project, item.toNormal("<namespace>", "<pod>"))
    }

    override fun isCellEditable(item: KubectlDebugRecentParametersTemplate): Boolean {
      return false
    }
  }

}
