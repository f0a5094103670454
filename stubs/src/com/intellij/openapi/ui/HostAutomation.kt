// Stand-in for the IDE host API: unattended runs (-Dhost.dialogs=ok answers every dialog, -Dhost.screenshots=<dir> saves windows).
package com.intellij.openapi.ui

import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object HostAutomation {
  val answersDialogs: Boolean get() = System.getProperty("host.dialogs") == "ok"
  private var count = 0

  /** Saves [window] as a PNG in the screenshot folder, if one is set. */
  fun screenshot(window: Window, name: String) {
    val dir = System.getProperty("host.screenshots") ?: return
    if (window.width <= 0 || window.height <= 0) return
    val image = BufferedImage(window.width, window.height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    ((window as? javax.swing.RootPaneContainer)?.rootPane ?: window).printAll(g)
    g.dispose()
    File(dir).mkdirs()
    val safe = name.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(60)
    val file = File(dir, "%02d-%s.png".format(++count, safe))
    ImageIO.write(image, "png", file)
    println("screenshot: $file")
  }
}
