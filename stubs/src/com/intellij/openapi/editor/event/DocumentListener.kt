// Stand-in for the IDE host API: listening to document changes.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

open class DocumentEvent(val document: Document)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}
