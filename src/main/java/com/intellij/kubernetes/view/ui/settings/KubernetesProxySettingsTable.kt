/*
 * A settings panel with a project-level checkbox above a table of global per-context custom proxy
 * parameters. reset loads the stored values into the table and checkbox. isModified compares the
 * normalized table contents (parametersSet) and the checkbox with the stored settings, and apply
 * writes both back. Cell edits change the row objects in place through the two column infos. The
 * toolbar add and remove actions end any active edit before they change the model.
 */
package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.api.settings.KubernetesApiSettings
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.ui.AnActionButton
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.util.SortedSet
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.text.JTextComponent

internal class KubernetesProxySettingsTable(private val project: Project) : KubernetesSettingsPanel(BorderLayout()) {

  private val customContextParametersTableView: TableView<KubernetesApiSettings.ContextCustomProxyParameter> = TableView()
  private val autoDetectAppendServerPathJBCheckBox: JBCheckBox = JBCheckBox(message("checkbox.auto.detect.insert.flag.append.server.path.parameter.for.kubectl.in.this.project"))
  /**
   * Exposes the checkbox as a plain Boolean so reset, isModified and apply can read and write it
   * like a field.
   */
  private var autoDetectServerPath: Boolean
    get() = autoDetectAppendServerPathJBCheckBox.isSelected
    set(value) {
      autoDetectAppendServerPathJBCheckBox.setSelected(value)
    }
  /**
   * Normalized copy of the rows: single and double quotes are stripped from both fields, rows
   * whose context or parameter is blank are dropped, and the result is sorted. Rows that compare
   * equal after stripping collapse into one. For example, ("\"dev\"", "--x") becomes ("dev",
   * "--x"), and ("dev", " ") is dropped.
   */
  private val parametersSet: SortedSet<KubernetesApiSettings.ContextCustomProxyParameter>
    get() = customContextParametersTableView.listTableModel.items.asSequence()
      .map {
        KubernetesApiSettings.ContextCustomProxyParameter(
          it.context.filter { ch -> // remove quotes
            ch !in "\"\'"
          },
          it.parameter.filter { ch ->
            ch !in "\"\'"
          }
        )
      }
      .filter { it.context.isNotBlank() && it.parameter.isNotBlank() }
      .toSortedSet()

  /**
   * The checkbox panel sits at NORTH and the decorated table at CENTER. The model starts empty
   * until reset fills it.
   */
  init {
    JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(autoDetectAppendServerPathJBCheckBox)
      this@KubernetesProxySettingsTable.add(this@apply, BorderLayout.NORTH)
    }
    customContextParametersTableView.setShowGrid(false)
    // Column order fixes the indices: column 0 is the context, which addRow opens for editing.
    customContextParametersTableView.setModelAndUpdateColumns(ListTableModel<KubernetesApiSettings.ContextCustomProxyParameter>(ContextColumnInfo(), ParametersColumnInfo()))
    customContextParametersTableView.emptyText.apply {
        clear()
        appendLine(KubernetesBundle.message("KubernetesProxySettingsTable.CustomContextConfigurations.emptyText.line1"))
        appendLine(KubernetesBundle.message("KubernetesProxySettingsTable.CustomContextConfigurations.emptyText.line2"))
    }
    // Up/down actions are disabled because parametersSet sorts the rows, so a manual order would
    // not be kept.
    add(ToolbarDecorator.createDecorator(customContextParametersTableView)
          .disableUpDownActions()
          .setAddAction(this::addRow)
          .setRemoveAction(this::removeRow)
          .createPanel(), BorderLayout.CENTER)
  }

  /**
   * The comparison uses the normalized set, so adding an empty row or quoting an existing value
   * does not count as a change.
   */
  override fun isModified(): Boolean {
    return KubernetesApiGlobalSettings.getInstance().contextProxyCustomParameters != parametersSet ||
           autoDetectServerPath != KubernetesApiProjectSettings.getInstance(project).autoDetectServerPath
  }

  override fun apply() {
    // What is stored is the normalized set, without blank rows or quote characters.
    KubernetesApiGlobalSettings.getInstance().contextProxyCustomParameters = parametersSet
    KubernetesApiProjectSettings.getInstance(project).autoDetectServerPath = autoDetectServerPath
  }

  override fun reset() {
    // A new mutable list, so adding or removing rows does not change the membership of the stored
    // collection.
    customContextParametersTableView.listTableModel.items = KubernetesApiGlobalSettings.getInstance()
      .contextProxyCustomParameters
      .toMutableList()
    autoDetectServerPath = KubernetesApiProjectSettings.getInstance(project).autoDetectServerPath
  }

  private fun addRow(button: AnActionButton?) {
    // Commits any cell edit in progress before the model changes, so the typed value is not lost.
    customContextParametersTableView.stopEditing()
    val model = customContextParametersTableView.listTableModel
    val newRow = KubernetesApiSettings.ContextCustomProxyParameter()
    // The appended row's index equals the row count before the add: with 3 rows, the new row is
    // index 3.
    val nextRowToEdit = model.rowCount
    model.addRow(newRow)
    customContextParametersTableView.setRowSelectionInterval(nextRowToEdit, nextRowToEdit)
    // Deferred to a later event cycle so the table has handled the insertion before it scrolls and
    // starts editing the context cell. Selecting all lets typing replace the cell's text.
    invokeLater {
      TableUtil.scrollSelectionToVisible(customContextParametersTableView)
      TableUtil.editCellAt(customContextParametersTableView, nextRowToEdit, 0)
      val editorComponent: JTextComponent? = customContextParametersTableView.getEditorComponent() as? JTextComponent
      editorComponent?.selectAll()
    }
  }

  private fun removeRow(button: AnActionButton?) {
    // Ends the active edit first so the editor is not left on a row that is being removed.
    customContextParametersTableView.stopEditing()
    TableUtil.removeSelectedItems(customContextParametersTableView)
  }

  /**
   * Edits go straight into the row object unchanged; quotes and blanks are cleaned only when read
   * through parametersSet.
   */
  private class ContextColumnInfo : ColumnInfo<KubernetesApiSettings.ContextCustomProxyParameter, String>(message("KubernetesProxySettingsTable.ContextName.name")) {
    override fun valueOf(item: KubernetesApiSettings.ContextCustomProxyParameter): String {
      return item.context
    }

    override fun isCellEditable(item: KubernetesApiSettings.ContextCustomProxyParameter): Boolean {
      return true
    }

    override fun setValue(item: KubernetesApiSettings.ContextCustomProxyParameter, value: String) {
      item.context = value
    }
  }

  private class ParametersColumnInfo : ColumnInfo<KubernetesApiSettings.ContextCustomProxyParameter, String>(message("KubernetesProxySettingsTable.ParameterValue.name")) {
    override fun valueOf(item: KubernetesApiSettings.ContextCustomProxyParameter): String {
      return item.parameter
    }

    override fun isCellEditable(item: KubernetesApiSettings.ContextCustomProxyParameter): Boolean {
      return true
    }

    override fun setValue(item: KubernetesApiSettings.ContextCustomProxyParameter, value: String) {
      item.parameter = value
    }
  }
}
