// Stand-in for the IDE host API: the host's icons, as blank placeholders.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  object Graph {
    @JvmField val Layout: Icon = blank()
  }

  object Ide {
    @JvmField val Readonly: Icon = blank()
  }
}
