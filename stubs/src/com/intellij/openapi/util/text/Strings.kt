// Stand-in for the IDE host API: string helpers.
package com.intellij.openapi.util.text

object Strings {
  /** The hash String.hashCode would give for these characters. */
  @JvmStatic
  fun stringHashCode(chars: CharSequence): Int = chars.fold(0) { h, c -> 31 * h + c.code }
}
