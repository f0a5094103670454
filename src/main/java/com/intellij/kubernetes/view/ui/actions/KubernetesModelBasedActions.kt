/*
 * Base classes for actions that need the Kubernetes model found from the event. Updates run on a
 * background thread, and an action is hidden and disabled whenever getApiModel returns null.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction

/** An action on the selected context's model; hidden where there is none. */
abstract class KubernetesModelBasedDumbAwareAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * This is final, so subclasses customise only update(apiModel, event). That is called after the
   * action has been made visible and may still change the presentation.
   */
  final override fun update(e: AnActionEvent) {
    val apiModel = getApiModel(e)
    e.presentation.isEnabledAndVisible = apiModel != null
    if (apiModel != null) update(apiModel, e)
  }

  final override fun actionPerformed(e: AnActionEvent) {
    // If no model is found by the time the action runs, it does nothing.
    getApiModel(e)?.let { actionPerformed(it, e) }
  }

  open fun update(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {}

  protected abstract fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent)
}

abstract class KubernetesModelBasedDumbAwareToggleAction : DumbAwareToggleAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = getApiModel(e) != null
    // The toggle's super.update, which reads the selected state, runs only when a model exists.
    if (e.presentation.isVisible) super.update(e)
  }
}
