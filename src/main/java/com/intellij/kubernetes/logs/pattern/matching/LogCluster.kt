package com.intellij.kubernetes.logs.pattern.matching

/** A pattern of log messages the user can select or exclude in a logs tab. */
interface LogCluster {
  fun matches(message: String): Boolean

  fun toHTML(): String
}

/** Messages that contain one word, in any case. */
data class OneWordLogCluster(val word: String) : LogCluster {
  /**
   * Word boundaries keep "err" from matching "error". Escaping makes regex characters in the word
   * literal.
   */
  private val regex = Regex("\\b" + Regex.escape(word) + "\\b", RegexOption.IGNORE_CASE)

  override fun matches(message: String): Boolean = regex.containsMatchIn(message)

  override fun toHTML(): String = "<code>*$word*</code>"
}
