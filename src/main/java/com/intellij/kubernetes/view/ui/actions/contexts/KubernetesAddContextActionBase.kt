/*
 * Shared base for the add and attach context actions: it shows them only when a project is open,
 * runs their update on a background thread, and holds the step that records a lone matching
 * context in the project settings.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class KubernetesAddContextActionBase : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Subclasses depend on this for their non-null project assertion.
    e.presentation.setEnabledAndVisible(project != null)

    if (!e.presentation.isVisible) {
      return
    }

    if (e.place == "GoToAction") {
      // In the action search popup the group label is prefixed, giving "<group text> <action
      // text>".
      e.presentation.text = KubernetesBundle.message("group.Kubernetes.AddContexts.text") + " " + e.presentation.text
    }
  }

  fun connectToClusterIfNeeded(contexts: List<Context>, apiProvider: KubernetesApiProviderInterface, project: Project) {
    val allContexts = apiProvider.configuredContexts
    // The context is only stored when exactly one was checked and it is also the only configured
    // context, for example when it is the first one added; in every other case the settings are
    // left unchanged.
    if (contexts.size == 1 && allContexts.size == 1 && contexts.first() == allContexts.first()) {
      val customizedSettings = KubernetesProjectSettings.getInstance(project)
      apiProvider.setContextToSettings(customizedSettings, contexts.single())
    }
  }
}
