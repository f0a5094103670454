// Stand-in for the IDE host API: a table model over a list of items, one ColumnInfo per column.
package com.intellij.util.ui

import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/** A column: its name and how it reads (and, if editable, writes) an item. */
abstract class ColumnInfo<Item, Aspect>(val name: String) {
  abstract fun valueOf(item: Item): Aspect?

  open fun isCellEditable(item: Item): Boolean = false

  open fun setValue(item: Item, value: Aspect) {}

  /** The class the table picks its default renderer and editor by (Boolean gives a check box). */
  open fun getColumnClass(): Class<*> = Any::class.java

  /** An editor of this item's cell; null for the table's default. */
  open fun getEditor(item: Item): TableCellEditor? = null

  /** A renderer of this item's cell; null for the table's default. */
  open fun getRenderer(item: Item): TableCellRenderer? = null

  override fun toString(): String = name
}

open class ListTableModel<T>(vararg columns: ColumnInfo<T, *>) : AbstractTableModel() {
  val columnInfos: Array<out ColumnInfo<T, *>> = columns

  /** The rows. The model keeps the list it is given and changes that list when rows are added or removed. */
  var items: List<T> = ArrayList()
    set(value) {
      field = value
      fireTableDataChanged()
    }

  private val mutableItems: MutableList<T> get() = items as MutableList<T>

  override fun getRowCount(): Int = items.size

  override fun getColumnCount(): Int = columnInfos.size

  override fun getColumnName(column: Int): String = columnInfos[column].name

  override fun getColumnClass(columnIndex: Int): Class<*> = columnInfos[columnIndex].getColumnClass()

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = columnInfos[columnIndex].valueOf(items[rowIndex])

  override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = columnInfos[columnIndex].isCellEditable(items[rowIndex])

  @Suppress("UNCHECKED_CAST")
  override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
    (columnInfos[columnIndex] as ColumnInfo<T, Any?>).setValue(items[rowIndex], aValue)
    fireTableCellUpdated(rowIndex, columnIndex)
  }

  fun addRow(item: T) {
    mutableItems.add(item)
    fireTableRowsInserted(items.size - 1, items.size - 1)
  }

  fun insertRow(index: Int, item: T) {
    mutableItems.add(index, item)
    fireTableRowsInserted(index, index)
  }

  fun removeRow(index: Int) {
    mutableItems.removeAt(index)
    fireTableRowsDeleted(index, index)
  }
}
