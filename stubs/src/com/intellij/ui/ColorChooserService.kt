// Stand-in for the IDE host API: a modal JColorChooser (with -Dhost.dialogs=ok: the color -Dhost.pickColor=#rrggbb, or the current one).
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostAutomation
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.picker.ColorListener
import java.awt.Color
import java.awt.GraphicsEnvironment
import javax.swing.JColorChooser
import javax.swing.Timer

class ColorChooserService private constructor() {
  /** Opens the chooser and, unless it is cancelled, gives the picked color to [listener]. */
  fun showPopup(project: Project?, currentColor: Color?, listener: ColorListener, location: RelativePoint? = null) {
    val given = System.getProperty("host.pickColor")?.let { Color.decode(it) }
    var picked: Color? = null
    if (GraphicsEnvironment.isHeadless()) {
      if (HostAutomation.answersDialogs) picked = given ?: currentColor
    }
    else {
      val chooser = JColorChooser(currentColor ?: Color.WHITE)
      val dialog = JColorChooser.createDialog(location?.component, "Choose Color", true, chooser, { picked = chooser.color }, null)
      location?.let { dialog.setLocation(it.screenPoint) }
      if (HostAutomation.answersDialogs) {
        Timer(300) {
          given?.let { chooser.color = it }
          HostAutomation.screenshot(dialog, "Choose Color")
          picked = chooser.color
          dialog.dispose()
        }.apply { isRepeats = false }.start()
      }
      dialog.isVisible = true
    }
    // Prints the outcome for unattended runs; the platform's chooser prints nothing.
    println("color chooser: " + (picked?.let { "#%06x".format(it.rgb and 0xffffff) } ?: "cancelled"))
    picked?.let { listener.colorChanged(it, this) }
  }

  companion object {
    @JvmStatic
    val instance: ColorChooserService = ColorChooserService()
  }
}
