// Stand-in for the IDE host API: a named style for a kind of console text.
package com.intellij.execution.ui

import com.intellij.openapi.editor.markup.TextAttributes

open class ConsoleViewContentType(private val name: String, val attributes: TextAttributes) {
  override fun toString(): String = name
}
