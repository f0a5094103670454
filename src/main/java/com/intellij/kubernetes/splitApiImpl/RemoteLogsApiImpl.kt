/*
 * Opens cluster events in a log editor tab. A logs manager is built over one event container for
 * the current context, filtered to a one-word cluster, and then shown.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.logs.openLogsInEditor
import com.intellij.kubernetes.logs.pattern.matching.OneWordLogCluster
import com.intellij.kubernetes.splitApi.RemoteLogsApi
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject

class RemoteLogsApiImpl : RemoteLogsApi {

  override suspend fun openLogs(apiModel: KubernetesApiModelInterface) {
    val logManager = KubernetesContextLogsManager(apiModel, listOf(KubernetesEventContainerObject(apiModel.currentContextObject)))

    logManager.stateManager.filterModel.updateSettings {
      it.copy(listOf(OneWordLogCluster("normal")))
    }

    // For a current context named dev, the tab is titled "dev: cluster events".
    val tabName = apiModel.currentContext + ": cluster events"
    openLogsInEditor(apiModel.project, apiModel, apiModel.apiProvider, logManager, this, tabName)
  }

}
