package com.intellij.kubernetes.logs

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import java.time.Instant
import java.util.concurrent.ConcurrentSkipListMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive

class KubernetesLogStateManager(internal val apiModel: KubernetesApiModelInterface,
                                parentDisposable: Disposable,
                                internal val currentContainers: List<KubernetesContainerObject>) : CheckedDisposable {

  /*
  Class provides all the tools for models to manage everything with the state of logs before the events about changes arrive to KubernetesContextLogsModel - its a state holder for ALL logs models
   */

  class HyperLinkCachedCreator(val apiModel: KubernetesApiModelInterface, val stateManager: KubernetesLogStateManager) {
    /**
     * ConcurrentSkipListMap keeps entries sorted, so KubernetesContainerObject keys have to be
     * comparable; otherwise the first insert fails with ClassCastException.
     */
    private val cache = ConcurrentSkipListMap<KubernetesContainerObject, HyperlinkInfo>()

    internal fun getHyperlinkInfoForLog(log: KubernetesContextLog): HyperlinkInfo {
      // Only logs an error and goes on; the link is still built or taken from the cache.
      if(stateManager.isDisposed) {
        LOG.error("Illegal operation - hyperlink registry is already disposed")
      }
      if(!stateManager.currentContainers.contains(log.sourceObject)) {
        LOG.error("Invalid container object in hyperlink registry")
      }
      // One HyperlinkInfo per source container, built on first request and reused for every log
      // line from that container.
      return cache.getOrPut(log.sourceObject) {
        buildHyperLink(log)
      }
    }

    internal fun clearCache() {
      cache.clear()
      LOG.info("Cleanup log hyperlink entry registry")
    }

    private fun onContainerHyperlinkClick(apiModel: KubernetesApiModelInterface, container: KubernetesContainerObject) {
      // A link cached before disposal can still be clicked later; in that case the click does
      // nothing.
      if(stateManager.isDisposed) return
      val logManager = KubernetesContextLogsManager(apiModel, listOf(container))
      KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logManager.apiModel.project, "logs-highlight-navigation-action")
      //TODO: Add container creation in logs by itself for such case to support state managment only via model features
      val tabName = apiModel.currentContext + ": " + container.name + " logs"
      // Opens a new editor tab with its own KubernetesContextLogsManager for this one container,
      // and this registry is handed over for its links.
      openLogsInEditor(apiModel.project, apiModel, apiModel.apiProvider as Disposable, logManager, this, tabName)
    }

    private fun onEventHyperlinkClick(apiModel: KubernetesApiModelInterface, container: KubernetesContainerObject) {
      if(stateManager.isDisposed) return
      val logManager = KubernetesContextLogsManager(apiModel, listOf(container))
      KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logManager.apiModel.project, "logs-highlight-navigation-action")
      //TODO: Add container creation in logs by itself for such case to support state managment only via model features
      val tabName = apiModel.currentContext + ": cluster events"
      openLogsInEditor(apiModel.project, apiModel, apiModel.apiProvider as Disposable, logManager, this, tabName)
    }

    private fun buildHyperLink(log: KubernetesContextLog): HyperlinkInfo {
      return HyperlinkInfo { _ ->
        if (log.sourceObject !is KubernetesEventContainerObject) {
          onContainerHyperlinkClick(apiModel, log.sourceObject)
        }
        else {
          onEventHyperlinkClick(apiModel, log.sourceObject)
        }
      }
    }
  }

  /**
   * Child of the api model's scope, so cancelling the api model also ends this manager, and
   * isDisposed reports true once either scope is cancelled.
   */
  internal val coroutineScope: CoroutineScope = apiModel.coroutineScope.childScope("k8s.log.manager.model")
  override val isDisposed
    get() = !coroutineScope.isActive

  init {
    // Disposing the parent disposes this manager, which cancels its coroutine scope.
    Disposer.register(parentDisposable, this)
  }

  //presentation settings state
  internal val presentationSettingsStateFlow: MutableStateFlow<KubernetesLogPresentationSettings> =
    MutableStateFlow(KubernetesLogPresentationSettings())

  //state of how it went and what KubernetesPartialLogsCollectingModel containes more than not
  internal val largeLogsSizeFlow: MutableStateFlow<Long> = MutableStateFlow(0L)

  //state of how it went and what KubernetesLiveOnlyLogsCollectingModel containes more than not
  internal val streamingLogsStatusFlow: MutableStateFlow<Int> = MutableStateFlow(0)

  /**
   * Buffer of one with DROP_OLDEST makes tryEmit always succeed; signals that arrive quickly
   * collapse to the newest, which is enough for a Unit "refresh" request.
   */
  internal val updateTimePeriodAndSourcesFieldsFlow: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  // instant that editor should observe to start showing logs from
  internal val jumpToTimestampFlow: MutableSharedFlow<Instant?> =
    MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * A late subscriber never gets an earlier event, because there is no replay; only collectors
   * already active see it.
   */
  internal val clearLogsEvent: MutableSharedFlow<Instant?> =
    MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  internal val filterModel = KubernetesLogFilterModelImpl(this)

  internal val hyperlinkEntryRegistry = HyperLinkCachedCreator(apiModel, this)

  /**
   * Worked out from currentContainers on each read; true when any source is the cluster-events
   * container.
   */
  internal val addClusterEventsAsLogs: Boolean
    get() = currentContainers.any { it is KubernetesEventContainerObject }


  /**
   * Cancelling the scope is what makes isDisposed true; the cache is cleared after that, so
   * hyperlinks created from now on find the manager disposed.
   */
  override fun dispose() {
    coroutineScope.cancel()
    hyperlinkEntryRegistry.clearCache()
    logger<KubernetesLogStateManager>().info("KubernetesLogStateManager disposed, coroutine scope cancelled")
  }
}
