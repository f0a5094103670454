// Stand-in for the IDE host API: a text field for a search, which tells listeners of each change.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentListener

open class SearchTextField : JPanel(BorderLayout()) {
  val textEditor = JTextField(20)

  init {
    add(textEditor, BorderLayout.CENTER)
  }

  var text: String
    get() = textEditor.text
    set(value) {
      textEditor.text = value
    }

  fun addDocumentListener(listener: DocumentListener) = textEditor.document.addDocumentListener(listener)
}
