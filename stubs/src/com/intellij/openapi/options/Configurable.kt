// Stand-in for the IDE host API: settings pages (a component that is reset from, checked against and applied to the settings).
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String
  fun getHelpTopic(): String? = null
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface ConfigurableWithId : Configurable {
  fun getId(): String
}

interface SearchableConfigurable : ConfigurableWithId

/** A page built with the UI DSL: apply, reset and isModified run the panel's bound callbacks. */
abstract class BoundConfigurable(private val displayName: String) : Configurable {
  /** Set before [createPanel] runs; disposed with the page. */
  protected var disposable: Disposable? = null
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName

  override fun createComponent(): JComponent {
    panel?.let { return it }
    disposable = Disposer.newDisposable("settings page $displayName")
    return createPanel().also { panel = it }
  }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() { panel?.apply() }

  override fun reset() { panel?.reset() }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}
