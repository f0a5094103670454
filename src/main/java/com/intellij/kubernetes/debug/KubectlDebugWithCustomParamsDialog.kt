package com.intellij.kubernetes.debug

import com.intellij.openapi.diagnostic.logger
import com.intellij.ui.components.JBTextField
import javax.swing.AbstractListModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

private val LOG = logger<KubectlDebugWithCustomParamsDialog>()

private fun AbstractListModel<*>.addSelectionChangedListener(listener: () -> Unit) {
  addListDataListener(object : ListDataListener {
    // Every list change, whether added, removed or changed, runs the same callback, so it fires on
    // any model change, not only on selection.
    override fun intervalAdded(e: ListDataEvent?) = listener()
    override fun intervalRemoved(e: ListDataEvent?) = listener()
    override fun contentsChanged(e: ListDataEvent?) = listener()
  })
}

private fun JBTextField.addContentChangedListener(listener: () -> Unit) = document.addDocumentListener(object : DocumentListener {
  // All three document events run the callback, so any edit, including attribute changes, counts
  // as a content change.
  override fun insertUpdate(e: DocumentEvent?) = listener()
  override fun removeUpdate(e: DocumentEvent?) = listener()
  override fun changedUpdate(e: DocumentEvent?) = listener()
})
