// Stand-in for the IDE host API: which product runs; the stand-in is always the full IDE, never the thin client.
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  fun isJetBrainsClient(): Boolean = false
}
