// Stand-in for the IDE host API: how a range of editor text is drawn (colours, effect, font style).
package com.intellij.openapi.editor.markup

import java.awt.Color

enum class EffectType { LINE_UNDERSCORE }

/** [fontType] is a `java.awt.Font` style (PLAIN, BOLD, ITALIC). */
open class TextAttributes(
  val foregroundColor: Color?,
  val backgroundColor: Color?,
  effectColor: Color?,
  val effectType: EffectType?,
  val fontType: Int
)

/** A highlighted range of an editor's text; disposing it removes the highlighting. */
interface RangeHighlighter {
  fun dispose()
}
