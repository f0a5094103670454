// Stand-in for the IDE host API: the grey hint a component shows while it is empty.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent

open class StatusText(private val owner: JComponent? = null) {
  private val lines = mutableListOf(StringBuilder())

  var text: String
    get() = lines.joinToString("\n")
    set(value) { clear(); appendText(value) }

  fun clear(): StatusText = apply { lines.clear(); lines += StringBuilder() }
  fun setText(value: String): StatusText = apply { text = value }
  fun appendText(value: String): StatusText = apply { lines.last().append(value); owner?.repaint() }
  fun appendLine(value: String): StatusText = apply { lines += StringBuilder(value); owner?.repaint() }

  /**
   * Draws from the top left; the platform's StatusText centres its text in the component.
   */
  fun paint(g: Graphics) {
    g.color = Color.GRAY
    val height = g.fontMetrics.height
    lines.forEachIndexed { i, line -> g.drawString(line.toString(), 4, height * (i + 1)) }
  }

  override fun toString() = text
}
