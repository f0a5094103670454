// Stand-in for the IDE host API: a colour with a light and a dark variant (the stand-in shows the light one).
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(regular: Int, val darkRgb: Int) : Color(regular) {
  constructor(regular: Color, dark: Color) : this(regular.rgb, dark.rgb)

  companion object {
    @JvmField val BLACK = JBColor(0x000000, 0xBBBBBB)
    @JvmField val WHITE = JBColor(0xFFFFFF, 0x3C3F41)
    @JvmField val GRAY = JBColor(0x808080, 0x808080)
    @JvmField val RED = JBColor(0xFF0000, 0xFF4444)
    @JvmField val PanelBackground: Color = UIManager.getColor("Panel.background") ?: Color(0xF2F2F2)

    @JvmStatic
    fun namedColor(name: String, default: Color): Color = UIManager.getColor(name) ?: default
  }
}
