// Stand-in for the IDE host API: a combo box model over a list; choosing an item fires contentsChanged.
package com.intellij.ui

import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel

open class CollectionComboBoxModel<T>(items: List<T>, private var selection: T? = null) : AbstractListModel<T>(), ComboBoxModel<T> {
  private val items = items.toList()

  val selected: T? get() = selection

  override fun getSize(): Int = items.size

  override fun getElementAt(index: Int): T = items[index]

  override fun getSelectedItem(): Any? = selection

  @Suppress("UNCHECKED_CAST")
  override fun setSelectedItem(item: Any?) {
    if (item == selection) return
    selection = item as T?
    fireContentsChanged(this, -1, -1)
  }
}
