/*
 * Opens a logs tab for the containers behind the currently selected resource, and shows the action
 * only when such a selection exists. The containers are fetched under a modal progress dialog,
 * then wrapped in a log manager and handed to openLogsInEditor.
 */
package com.intellij.kubernetes.logs.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.logs.openLogsInEditor
import com.intellij.kubernetes.view.ui.actions.KubernetesModelBasedDumbAwareAction
import com.intellij.kubernetes.view.ui.actions.getServiceContainers
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

/**
 * Action meant to initialise logs for a resource that's been selected.
 */
class KubernetesOpenLogsTabForResourceAction : KubernetesModelBasedDumbAwareAction() {

  override fun update(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // Make sure there's a resource selected to open logs for.
    event.presentation.isEnabledAndVisible = getServiceContainers(event) != null
  }

  override fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // The UI is blocked by a modal progress dialog while the containers load. If
    // getServiceContainers returns null here, or getContainers yields null, the action returns
    // without opening a tab.
    val containers = runWithModalProgressBlocking(apiModel.project, KubernetesBundle.message("k8s.logs.progress.title.opening.log.tab.for.selected.resource")) {
      getServiceContainers(event)?.getContainers()
    } ?: return

    val logManager = KubernetesContextLogsManager(apiModel, containers)
    apiModel.project.openLogsInEditor(apiModel, apiModel.apiProvider, logManager, this)
  }
}
