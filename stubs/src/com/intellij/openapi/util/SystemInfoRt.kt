// Stand-in for the IDE host API: which OS this is.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val OS_NAME: String = System.getProperty("os.name")
  private val lower = OS_NAME.lowercase()
  @JvmField val isWindows = lower.startsWith("windows")
  @JvmField val isMac = lower.startsWith("mac")
  @JvmField val isLinux = lower.startsWith("linux")
}
