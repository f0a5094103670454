// Stand-in for the IDE host API: a range of offsets in a text, end exclusive.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  override fun toString(): String = "($startOffset,$endOffset)"
}
