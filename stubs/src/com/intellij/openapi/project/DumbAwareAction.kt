// Stand-in for the IDE host API: actions that stay available while indexing (which never happens here).
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null)
  : AnAction(text, description, icon), DumbAware {

  companion object {
    @JvmStatic
    fun create(text: String?, actionPerformed: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = actionPerformed(e)
    }
  }
}

abstract class DumbAwareToggleAction(text: String? = null, description: String? = null, icon: Icon? = null)
  : ToggleAction(text, description, icon), DumbAware
