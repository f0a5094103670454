// Stand-in for the IDE host API: reading text from the system clipboard.
package com.intellij.openapi.application.ex

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

object ClipboardUtil {
  /** The clipboard's text, or null when it holds none or there is no display. */
  @JvmStatic
  fun getTextInClipboard(): String? {
    if (GraphicsEnvironment.isHeadless()) return null
    return try {
      val clipboard = Toolkit.getDefaultToolkit().systemClipboard
      if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) clipboard.getData(DataFlavor.stringFlavor) as? String else null
    }
    catch (e: Exception) {
      // Busy or unreadable clipboard.
      null
    }
  }
}
