// Stand-in for the IDE host API: an icon made of icons painted on top of each other.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class LayeredIcon(private vararg val layers: Icon) : Icon {
  override fun getIconWidth(): Int = layers.maxOfOrNull { it.iconWidth } ?: 0

  override fun getIconHeight(): Int = layers.maxOfOrNull { it.iconHeight } ?: 0

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = layers.forEach { it.paintIcon(c, g, x, y) }

  companion object {
    fun layeredIcon(layers: () -> Array<Icon>): LayeredIcon = LayeredIcon(*layers())
  }
}
