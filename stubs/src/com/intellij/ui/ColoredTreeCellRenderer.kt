// Stand-in for the IDE host API: a label built from styled pieces of text and an icon.
package com.intellij.ui

import java.awt.Font
import javax.swing.JLabel
import javax.swing.UIManager

open class ColoredTreeCellRenderer : JLabel() {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

  init {
    // Plain unless a piece asks for bold (some look-and-feels make labels bold).
    font = UIManager.getFont("Tree.font") ?: font.deriveFont(Font.PLAIN)
  }

  fun append(text: String) = append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES)

  fun append(text: String, attributes: SimpleTextAttributes) {
    fragments += text to attributes
    setText(fragments.joinToString("", "<html>", "</html>") { (piece, style) -> html(piece, style) })
  }

  /** Drops the text and the icon. */
  fun clear() {
    fragments.clear()
    setText("")
    icon = null
  }

  private fun html(text: String, attributes: SimpleTextAttributes): String {
    // Escaped because this label renders HTML; the platform's renderer paints its pieces itself.
    var result = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    if (attributes.style and SimpleTextAttributes.STYLE_BOLD != 0) result = "<b>$result</b>"
    attributes.fgColor?.let { result = "<font color='#%06x'>%s</font>".format(it.rgb and 0xFFFFFF, result) }
    return result
  }

  /** The plain text, as the renderer shows it. */
  override fun toString(): String = fragments.joinToString("") { it.first }
}
