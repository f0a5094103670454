// Stand-in for the IDE host API: facts about the UI theme (the stand-in's Swing look is always light).
package com.intellij.util.ui

object StartupUiUtil {
  @JvmStatic
  val isDarkTheme: Boolean get() = false
}
