/*
 * Defines a toolbar/menu action that asks the current API model's Telepresence model to schedule a
 * quit. It is shown and enabled only while such a model exists and says its operation actions
 * should be visible.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class TelepresenceQuitAction : DumbAwareAction() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // The background update thread is allowed because update only reads model state and touches no
    // Swing components.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val apiModel = getApiModel(e)
    val telepresenceModel = apiModel?.telepresenceModel

    e.presentation.isEnabledAndVisible = telepresenceModel != null && telepresenceModel.shouldShowOperationsActions
  }

  override fun actionPerformed(e: AnActionEvent) {
    KubernetesUsageTriggerCollector.TELEPRESENCE_ACTION_TRIGGERED_EVENT.log(e.project, "telepresence-quit")
    val apiModel = getApiModel(e)
    // Relies on update having enabled the action only when the API model and its Telepresence
    // model are present.
    val telepresenceModel = apiModel!!.telepresenceModel
    telepresenceModel.scheduleQuit()
  }
}
