/*
 * Unlocks the survey only after related Kubernetes activity shows up in each of three 20-minute
 * rounds. The compareAndSet guard lets just one observer run at a time. Each round consumes the
 * activity flag, which other code sets. A quiet round stops the observer without unlocking
 * anything.
 */
package com.intellij.kubernetes.survey

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DebugInKubernetesSurveyStoreKubernetesUsageMonitorInitialActivityHappenedClosure(
  private val monitor: DebugInKubernetesSurveyStore.KubernetesUsageMonitor,
  private val store: DebugInKubernetesSurveyStore
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val canStart = monitor.relatedActivityObserverStarted.compareAndSet(expect = false, update = true)
    if (!canStart) {
      return
    }

    DebugInKubernetesSurveyStore.LOG.trace("monitor 3: successfully started")
    DebugInKubernetesSurveyStore.LOG.trace("monitor 3: trigger3ActivityHappened.value = false (reset)")
    // Clearing the flag here means activity from before the start does not count toward round 1.
    monitor.relatedActivityHappened.value = false

    // If no activity happens between minutes 20 and 40, the loop stops at round 2; activity in
    // every window unlocks the survey at minute 60.
    for (i in 1..3) {
      delay(20.minutes)
      if (monitor.relatedActivityHappened.value) {
        DebugInKubernetesSurveyStore.LOG.trace("monitor 3: passed round $i. Reset activity flag.")
        monitor.relatedActivityHappened.value = false
      }
      else {
        monitor.relatedActivityObserverStarted.value = false
        DebugInKubernetesSurveyStore.LOG.trace("monitor 3: finished by timeout (no activity at round $i)")
        return
      }
    }

    monitor.relatedActivityObserverStarted.value = false
    DebugInKubernetesSurveyStore.LOG.trace("monitor 3: finish. call allowShowingSurveyAndCancelMonitoring()")
    store.allowShowingSurveyAndCancelMonitoring()
  }
}
