// Stand-in for the IDE host API: table helpers (scroll to the selection, start an edit, remove the selected rows).
package com.intellij.ui

import com.intellij.util.ui.ListTableModel
import javax.swing.JTable

object TableUtil {
  @JvmStatic
  fun scrollSelectionToVisible(table: JTable) {
    val row = table.selectedRow
    if (row >= 0) table.scrollRectToVisible(table.getCellRect(row, 0, true))
  }

  /** Starts editing the cell and puts the focus into its editor. */
  @JvmStatic
  fun editCellAt(table: JTable, row: Int, column: Int): Boolean {
    if (!table.editCellAt(row, column)) return false
    table.editorComponent?.requestFocusInWindow()
    return true
  }

  /** Removes the selected rows from the table's [ListTableModel] and selects the row that took the first one's place. */
  @JvmStatic
  fun removeSelectedItems(table: JTable) {
    // Only a ListTableModel here; the platform accepts any ItemRemovable model.
    val model = table.model as? ListTableModel<*> ?: return
    table.cellEditor?.cancelCellEditing()
    val rows = table.selectedRows.map { table.convertRowIndexToModel(it) }.sortedDescending()
    if (rows.isEmpty()) return
    rows.forEach { model.removeRow(it) }
    val next = minOf(rows.last(), model.rowCount - 1)
    if (next >= 0) table.setRowSelectionInterval(next, next)
  }
}
