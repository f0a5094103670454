package com.intellij.kubernetes.survey

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Decides when the debug-in-Kubernetes survey may be offered. Three monitors watch the usage events; the first that
 * sees its pattern allows the survey, and monitoring stops.
 */
@Service(Service.Level.APP)
class DebugInKubernetesSurveyStore(coroutineScope: CoroutineScope) {
  /**
   * Written by whichever thread allows the survey and read without a lock by every event, hence
   * volatile.
   */
  @Volatile
  var isCanBeShown: Boolean = false
    private set

  // One monitor step at a time, so a connect and the disconnect after it are seen in their order.
  private val monitorsScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job) +
                                             (coroutineScope.coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default).limitedParallelism(1))
  private val telepresenceUsage = TelepresenceUsageMonitor()
  private val telepresenceWithFollowingKubernetesUsage = TelepresenceWithFollowingKubernetesUsageMonitor()
  private val kubernetesUsage = KubernetesUsageMonitor()

  fun allowShowingSurveyAndCancelMonitoring() {
    // The flag is set before cancelling, so events arriving meanwhile are already ignored.
    isCanBeShown = true
    // This cancels only the monitors' child scope, not the service scope. Steps launched into it
    // afterwards never run.
    monitorsScope.cancel()
  }

  /**
   * A connect starts both telepresence monitors and counts as activity for the Kubernetes rounds.
   */
  fun telepresenceWasConnected() = ifMonitoring {
    telepresenceUsage.telepresenceWasConnected()
    telepresenceWithFollowingKubernetesUsage.telepresenceWasConnected()
    kubernetesUsage.relatedActivity()
  }

  fun telepresenceWasDisconnected() = ifMonitoring { telepresenceUsage.telepresenceWasDisconnected() }

  fun kubernetesClusterWasConnected() = ifMonitoring {
    telepresenceWithFollowingKubernetesUsage.relatedActivity()
    kubernetesUsage.initialActivityHappened()
  }

  /**
   * A cluster disconnect feeds no monitor; it is only traced.
   */
  fun kubernetesClusterWasDisconnected() = LOG.trace("cluster disconnected")

  fun kubernetesPluginWasUsed() = ifMonitoring {
    telepresenceWithFollowingKubernetesUsage.relatedActivity()
    kubernetesUsage.relatedActivity()
    // The activity flag is set at once, while the start of the rounds runs later in monitorsScope.
    kubernetesUsage.initialActivityHappened()
  }

  fun runOrDebugWasLaunched() = ifMonitoring {
    telepresenceWithFollowingKubernetesUsage.relatedActivity()
    kubernetesUsage.relatedActivity()
  }

  // Called on every keystroke: only the documents of files count, not consoles or text fields.
  fun documentChanged(event: DocumentEvent) = ifMonitoring {
    if (FileDocumentManager.getInstance().getFile(event.document) != null) telepresenceWithFollowingKubernetesUsage.relatedActivity()
  }

  fun projectOpened() = LOG.trace("project opened")

  /**
   * Inline, so no lambda is allocated for each keystroke.
   */
  private inline fun ifMonitoring(block: () -> Unit) {
    // Once the survey is allowed, every event does nothing.
    if (!isCanBeShown) block()
  }

  /** A connect followed by a disconnect within 10 minutes. */
  internal inner class TelepresenceUsageMonitor {
    /**
     * State flows make these values visible across the steps, which may run on different threads.
     */
    val timerStarted = MutableStateFlow(false)
    val timerJob = MutableStateFlow<Job?>(null)

    fun telepresenceWasConnected() {
      // The step runs later in monitorsScope, one at a time, after any step queued before it.
      monitorsScope.launch(block = DebugInKubernetesSurveyStoreTelepresenceUsageMonitorTelepresenceWasConnectedClosure(this))
    }

    fun telepresenceWasDisconnected() {
      monitorsScope.launch(block = DebugInKubernetesSurveyStoreTelepresenceUsageMonitorTelepresenceWasDisconnectedClosure(this, this@DebugInKubernetesSurveyStore))
    }
  }

  /** Watches rounds of activity: started once, each round needs [relatedActivity]. */
  internal abstract inner class ActivityRoundsMonitor {
    val relatedActivityObserverStarted = MutableStateFlow(false)
    val relatedActivityHappened = MutableStateFlow(false)

    fun relatedActivity() {
      // Only raises a flag, so repeated calls before it is read add nothing.
      relatedActivityHappened.value = true
    }
  }

  /** Activity in each of ten 1-minute rounds after a connect. */
  internal inner class TelepresenceWithFollowingKubernetesUsageMonitor : ActivityRoundsMonitor() {
    fun telepresenceWasConnected() {
      monitorsScope.launch(block = DebugInKubernetesSurveyStoreTelepresenceWithFollowingKubernetesUsageMonitorTelepresenceWasConnectedClosure(this, this@DebugInKubernetesSurveyStore))
    }
  }

  /** Kubernetes activity in each of three 20-minute rounds. */
  internal inner class KubernetesUsageMonitor : ActivityRoundsMonitor() {
    fun initialActivityHappened() {
      monitorsScope.launch(block = DebugInKubernetesSurveyStoreKubernetesUsageMonitorInitialActivityHappenedClosure(this, this@DebugInKubernetesSurveyStore))
    }
  }

  companion object {
    val LOG: Logger = Logger.getInstance(DebugInKubernetesSurveyStore::class.java)

    /**
     * A single instance for the application, since the service is application-level.
     */
    fun getInstance(): DebugInKubernetesSurveyStore = service()
  }
}
