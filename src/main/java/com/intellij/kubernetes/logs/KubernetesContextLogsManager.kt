/*
 * Ties a log state manager and a log UI manager to the lifetime of the Kubernetes API model.
 * Construction registers this manager as a disposable child of the API model, builds the state
 * manager and then the UI manager on top of it, and only then starts watching cluster status. The
 * manager disposes itself once the cluster reports NotConnected.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class KubernetesContextLogsManager(
  val apiModel: KubernetesApiModelInterface,
  containers: List<KubernetesContainerObject>,
): Disposable, KubernetesContextLogsManagerInterface {
  init {
    // Registered first so that disposing the API model also disposes this manager.
    Disposer.register(apiModel as Disposable, this)
  }

  internal val stateManager = KubernetesLogStateManager(apiModel, this, containers)
  internal val uiManager = KubernetesLogUIManager(stateManager, this)

  init {
    // Kotlin runs initializers in declaration order, so stateManager already exists when its
    // coroutine scope is used here.
    monitorClusterStatus()
  }

  private fun monitorClusterStatus() {
    stateManager.coroutineScope.launch {
      stateManager.apiModel.clusterStatus.filterIsInstance<KubernetesApiModel.NotConnected>().collect {
        Disposer.dispose(this@KubernetesContextLogsManager)
      }
    }
  }

  /**
   * The returned Job lets callers cancel or join the download.
   */
  fun launchDownloadLogs(): Job {
    return launchDownloadLogs(stateManager)
  }

  override fun dispose() {
    LOG.info("Disposing KubernetesContextLogsManager")
  }

  fun isStateManagerDisposed() = stateManager.isDisposed
  fun shouldUseRegex() = stateManager.filterModel.value.useRegex

  override fun currentContainers(): List<KubernetesContainerObject> = stateManager.currentContainers
  override fun shouldAddEventsAsLog(): Boolean = stateManager.addClusterEventsAsLogs
}
