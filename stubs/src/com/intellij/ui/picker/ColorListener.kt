// Stand-in for the IDE host API: told the color picked in a color chooser.
package com.intellij.ui.picker

import java.awt.Color

fun interface ColorListener {
  fun colorChanged(color: Color, source: Any?)
}
