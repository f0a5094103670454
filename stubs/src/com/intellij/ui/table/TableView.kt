// Stand-in for the IDE host API: a JTable over a ListTableModel, with a hint while it is empty.
package com.intellij.ui.table

import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

open class TableView<T> : JTable(ListTableModel<T>()) {
  val emptyText: StatusText = StatusText(this)

  init {
    fillsViewportHeight = true
  }

  @Suppress("UNCHECKED_CAST")
  val listTableModel: ListTableModel<T> get() = model as ListTableModel<T>

  fun setModelAndUpdateColumns(model: ListTableModel<T>) = setModel(model)

  /** Ends an edit in progress, keeping what was typed. */
  fun stopEditing() {
    cellEditor?.stopCellEditing()
  }

  /** The column's own renderer or editor for the item in [row], if it has one. */
  @Suppress("UNCHECKED_CAST")
  private fun <R> fromColumn(row: Int, column: Int, get: ColumnInfo<T, *>.(T) -> R?): R? {
    val model = model as? ListTableModel<T> ?: return null
    val item = model.items.getOrNull(convertRowIndexToModel(row)) ?: return null
    return model.columnInfos.getOrNull(convertColumnIndexToModel(column))?.get(item)
  }

  override fun getCellRenderer(row: Int, column: Int): TableCellRenderer =
    fromColumn(row, column) { getRenderer(it) } ?: super.getCellRenderer(row, column)

  override fun getCellEditor(row: Int, column: Int): TableCellEditor =
    fromColumn(row, column) { getEditor(it) } ?: super.getCellEditor(row, column)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (rowCount == 0) emptyText.paint(g)
  }
}
