/*
 * Opens a logs editor tab for containers the user picks in a tree dialog, and is enabled only
 * while the API model is connected. The dialog runs on the EDT inside the model's coroutine scope
 * and fills a list it is given, and that list then seeds the log manager handed to
 * openLogsInEditor.
 */
package com.intellij.kubernetes.logs.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.logs.openLogsInEditor
import com.intellij.kubernetes.logs.ui.LogSourceChooserTreeDialog
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.ui.actions.KubernetesModelBasedDumbAwareAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class KubernetesOpenLogsTabAction : KubernetesModelBasedDumbAwareAction() {

  override fun update(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // If it isn't connected, K8s Logs tab can't be initialised.
    event.presentation.isEnabled = apiModel.isConnected
  }

  override fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    apiModel.coroutineScope.launch(Dispatchers.EDT) {
      // The dialog fills this list, and it is read only after showAndGet returns true, so
      // cancelling the dialog opens no tab.
      val finalContainers: MutableList<KubernetesContainerObject> = ArrayList()
      if (LogSourceChooserTreeDialog(apiModel, finalContainers).showAndGet()) {
        val logManager = KubernetesContextLogsManager(apiModel, finalContainers)
        apiModel.project.openLogsInEditor(apiModel, apiModel.apiProvider, logManager, this@KubernetesOpenLogsTabAction)
      }
    }
  }
}
