// Stand-in for the IDE host API: the usual list popup step over a list of values.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep

open class BaseListPopupStep<T>(override val title: String?, override val values: List<T>) : ListPopupStep<T> {
  override fun getTextFor(value: T): String = value.toString()

  override fun onChosen(selectedValue: T?, finalChoice: Boolean): PopupStep<*>? = FINAL_CHOICE

  override fun canceled() {}

  // So that subclasses can write FINAL_CHOICE unqualified.
  companion object {
    val FINAL_CHOICE: PopupStep<*>? = PopupStep.FINAL_CHOICE
  }
}
