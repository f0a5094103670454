// Stand-in for the IDE host API: where a text occurs in another.
package com.intellij.util.text

import com.intellij.openapi.util.TextRange

/** The range of the first occurrence of [sub] in [text]; null if there is none. */
fun findTextRange(text: String, sub: String): TextRange? = text.indexOf(sub).takeIf { it >= 0 }?.let { TextRange(it, it + sub.length) }
