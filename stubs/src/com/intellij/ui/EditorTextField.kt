// Stand-in for the IDE host API: a text editor field (a JTextArea in a scroll pane) kept in step with its Document.
package com.intellij.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.EventQueue
import java.awt.Font
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

open class EditorTextField(
  val document: Document,
  project: Project?,
  fileType: FileType?,
  isViewer: Boolean = false,
  oneLineMode: Boolean = true,
) : JPanel(BorderLayout()) {
  /**
   * Project and fileType are unused here; the platform's field highlights by its file type.
   */
  private val area = JTextArea(document.text)
  // Set while the area takes the document's text, so that change is not sent back.
  private var pulling = false

  var text: String
    get() = document.text
    set(value) = document.setText(value)

  init {
    area.isEditable = !isViewer
    area.font = Font(Font.MONOSPACED, Font.PLAIN, area.font.size)
    setOneLineMode(oneLineMode)
    add(JScrollPane(area), BorderLayout.CENTER)
    area.document.addDocumentListener(object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent) = push()
      override fun removeUpdate(e: javax.swing.event.DocumentEvent) = push()
      override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
    })
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) =
        if (EventQueue.isDispatchThread()) pull() else EventQueue.invokeLater { pull() }
    })
  }

  private fun push() {
    if (!pulling) document.setText(area.text)
  }

  private fun pull() {
    if (area.text == document.text) return
    pulling = true
    try {
      area.text = document.text
    }
    finally {
      pulling = false
    }
  }

  fun addDocumentListener(listener: DocumentListener) = document.addDocumentListener(listener)

  /** One line shows a single row; otherwise the field shows several. */
  fun setOneLineMode(oneLineMode: Boolean) {
    area.rows = if (oneLineMode) 1 else 10
    revalidate()
  }

  // Focus given to the field goes to its text.
  override fun requestFocusInWindow(): Boolean = area.requestFocusInWindow()

  override fun requestFocus() = area.requestFocus()
}
