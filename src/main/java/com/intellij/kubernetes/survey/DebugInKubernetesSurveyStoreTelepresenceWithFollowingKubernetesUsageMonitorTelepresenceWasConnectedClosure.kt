/*
 * After a Telepresence connection, requires related activity in each of ten 1-minute rounds before
 * unlocking the survey through the store. One quiet round ends the observer early. compareAndSet
 * allows only one observer at a time, and the started flag is cleared on every exit so the next
 * connection can start again.
 */
package com.intellij.kubernetes.survey

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DebugInKubernetesSurveyStoreTelepresenceWithFollowingKubernetesUsageMonitorTelepresenceWasConnectedClosure(
  private val monitor: DebugInKubernetesSurveyStore.TelepresenceWithFollowingKubernetesUsageMonitor,
  private val store: DebugInKubernetesSurveyStore
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val canStart = monitor.relatedActivityObserverStarted.compareAndSet(expect = false, update = true)
    if (!canStart) {
      return
    }

    DebugInKubernetesSurveyStore.LOG.trace("monitor 2: successfully started")
    // Unlike monitor 3, the flag is not cleared before the first round, so activity from before
    // the start counts for round 1.
    for (i in 1..10) {
      delay(1.minutes)
      // For example, activity at minutes 0.5, 1.5, and so on up to 9.5 passes all ten rounds.
      if (monitor.relatedActivityHappened.value) {
        DebugInKubernetesSurveyStore.LOG.trace("monitor 2: passed round $i. Reset activity flag.")
        monitor.relatedActivityHappened.value = false
      }
      else {
        monitor.relatedActivityObserverStarted.value = false
        DebugInKubernetesSurveyStore.LOG.trace("monitor 2: finished by timeout (no activity at round $i)")
        return
      }
    }

    monitor.relatedActivityObserverStarted.value = false
    DebugInKubernetesSurveyStore.LOG.trace("monitor 2: finish. call allowShowingSurveyAndCancelMonitoring()")
    store.allowShowingSurveyAndCancelMonitoring()
  }
}
