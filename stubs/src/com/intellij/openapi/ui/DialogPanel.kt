// Stand-in for the IDE host API: a panel that applies, resets and validates the fields bound in it.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  val applyCallbacks = mutableListOf<() -> Unit>()
  val resetCallbacks = mutableListOf<() -> Unit>()
  val isModifiedCallbacks = mutableListOf<() -> Boolean>()
  val validationsOnApply = mutableListOf<() -> ValidationInfo?>()

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.any { it() }
  fun validateAll(): List<ValidationInfo> = validationsOnApply.mapNotNull { it() }
}
