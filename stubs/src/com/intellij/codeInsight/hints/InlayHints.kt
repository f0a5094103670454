// Stand-in for the IDE host API: inlay hints, collected element by element into a sink.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.function.Supplier

/** Identifies a provider and its settings. */
class SettingsKey<T : Any>(val id: String)

class NoSettings

fun interface InlayHintsCollector {
  /** Called for every element of the file; false stops the pass. */
  fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

interface InlayHintsSink {
  fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)
}

/** Registered in plugin.xml as `<codeInsight.inlayProvider language=… implementationClass=…/>`. */
interface InlayHintsProvider<T : Any> {
  val key: SettingsKey<T>
  val name: String

  fun createSettings(): T

  fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

object InlayHintsUtils {
  /** The host's own menu items for a provider's hints; the stand-in has none. */
  @JvmStatic
  fun getDefaultInlayHintsProviderPopupActions(providerKey: SettingsKey<*>, providerName: Supplier<String>): List<AnAction> = emptyList()
}
