// Stand-in for the IDE host API: how an inlay looks and reacts to the mouse; here a presentation is the text it shows.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.Icon

interface InlayPresentation {
  val text: String

  fun mousePressed(event: MouseEvent, translated: Point) {}
}

private class TextPresentation(override val text: String) : InlayPresentation

open class StaticDelegatePresentation(val presentation: InlayPresentation) : InlayPresentation {
  override val text: String get() = presentation.text

  override fun mousePressed(event: MouseEvent, translated: Point) = presentation.mousePressed(event, translated)
}

class PresentationFactory(val editor: Editor) {
  fun interface ClickListener {
    fun onClick(event: MouseEvent, translated: Point)
  }

  fun smallText(text: String): InlayPresentation = TextPresentation(text)

  /**
   * The base comes back unchanged in this stub, while the platform's factory draws it on a rounded
   * background.
   */
  fun roundWithBackground(base: InlayPresentation): InlayPresentation = base

  /** Underlined while hovered; a click goes to [clickListener]. */
  fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener): InlayPresentation = object : StaticDelegatePresentation(base) {
    override fun mousePressed(event: MouseEvent, translated: Point) = clickListener.onClick(event, translated)
  }
}

class ScaleAwarePresentationFactory(val editor: Editor, val factory: PresentationFactory) {
  fun icon(icon: Icon): InlayPresentation = TextPresentation("[icon]")

  fun seq(vararg presentations: InlayPresentation): InlayPresentation = TextPresentation(presentations.joinToString(" ") { it.text })

  /**
   * All paddings are ignored here, while the platform's factory adds them around the base.
   */
  fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation = base
}
