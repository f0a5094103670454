// Stand-in for the IDE host API: the host's own texts that the plug-in reuses.
package com.intellij.lang

object LangBundle {
  private val texts = mapOf("button.install" to "Install")

  @JvmStatic fun message(key: String): String = texts[key] ?: key
}
