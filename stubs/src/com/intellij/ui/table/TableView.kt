// Stand-in for the IDE host API: a JTable over a ListTableModel, with a hint while it is empty.
package com.intellij.ui.table

import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable

open class TableView<T> : JTable(ListTableModel<T>()) {
  val emptyText: StatusText = StatusText(this)

  init {
    fillsViewportHeight = true
  }

  @Suppress("UNCHECKED_CAST")
  val listTableModel: ListTableModel<T> get() = model as ListTableModel<T>

  /** The item of the selected row, or null. */
  val selectedObject: T?
    get() = selectedRow.takeIf { it >= 0 }?.let { listTableModel.items.getOrNull(convertRowIndexToModel(it)) }

  fun setModelAndUpdateColumns(model: ListTableModel<T>) = setModel(model)

  /** Ends an edit in progress, keeping what was typed. */
  fun stopEditing() {
    cellEditor?.stopCellEditing()
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (rowCount == 0) emptyText.paint(g)
  }
}
