// Stand-in for the IDE host API: the spinning "busy" icon, here a blank placeholder.
package com.intellij.ui

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

object AnimatedIcon {
  object Default {
    @JvmField val INSTANCE: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
  }
}
