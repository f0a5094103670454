// Stand-in for the IDE host API: the host's text field and check box (plain Swing with an empty-text hint).
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JCheckBox
import javax.swing.JTextField

open class JBTextField(text: String? = null, columns: Int = 0) : JTextField(text, columns) {
  constructor(columns: Int) : this(null, columns)

  val emptyText: StatusText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (getText().isEmpty()) emptyText.paint(g)
  }
}

open class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
