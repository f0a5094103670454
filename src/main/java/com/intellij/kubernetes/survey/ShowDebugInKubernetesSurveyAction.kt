/*
 * Lets a tester show the Debugging in Kubernetes survey notification by hand for the current
 * project, with forceShowNotification set to true.
 */
package com.intellij.kubernetes.survey

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import org.jetbrains.annotations.TestOnly

@TestOnly
class ShowDebugInKubernetesSurveyAction : AnAction("Show Debugging in Kubernetes Survey", "For manual testing purpose", null), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    // Does nothing when the event carries no project.
    val project = e.project ?: return
    DebugInKubernetesFeedbackSurvey().showNotification(project, forceShowNotification = true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // The action has no update logic of its own, so the platform may run the update on a
    // background thread.
    return ActionUpdateThread.BGT
  }
}
