/*
 * Resets the check on a disabled node whose state changed, so a disabled node cannot end up
 * checked through this event.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.ui.CheckboxTreeListener
import com.intellij.ui.CheckedTreeNode

class LogSourceChooserTreeDialogClosure2 internal constructor() : CheckboxTreeListener {
  override fun nodeStateChanged(node: CheckedTreeNode) {
    node.isChecked = node.isEnabled && node.isChecked
  }
}
