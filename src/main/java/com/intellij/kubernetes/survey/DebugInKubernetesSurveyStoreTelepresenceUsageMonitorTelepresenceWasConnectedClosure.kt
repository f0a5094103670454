/*
 * Starts a single 10-minute timer for each Telepresence connection, and the disconnect handler
 * reads that timer to spot short sessions. timerStarted blocks a second start while a timer is
 * running. On timeout, the job clears both the flag and the stored job itself.
 */
package com.intellij.kubernetes.survey

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch

internal class DebugInKubernetesSurveyStoreTelepresenceUsageMonitorTelepresenceWasConnectedClosure(
  private val monitor: DebugInKubernetesSurveyStore.TelepresenceUsageMonitor
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val canStart = monitor.timerStarted.compareAndSet(expect = false, update = true)
    if (!canStart) {
      return
    }

    DebugInKubernetesSurveyStore.LOG.trace("monitor 1: successfully started")

    // The job runs in the caller's scope, so it is cancelled along with that scope.
    val newJob = scope.launch {
      delay(10.minutes)
      DebugInKubernetesSurveyStore.LOG.trace("monitor 1: finished by timeout")
      // Resetting the flag lets a later connection start a fresh timer.
      monitor.timerStarted.value = false
      monitor.timerJob.value = null
    }
    // Atomically replace the stored timer job; a leftover previous job is cancelled.
    val oldJob = monitor.timerJob.getAndUpdate { newJob }
    if (null != oldJob) {
      DebugInKubernetesSurveyStore.LOG.error("monitor1: timer job variable was not empty while creating a new one timer. Cancelling the old one.")
      oldJob.cancel()
    }
  }
}
