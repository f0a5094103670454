/*
 * On Telepresence disconnect, unlocks the survey only if the connect timer is still running,
 * meaning the session ended within its 10 minutes. Otherwise it does nothing. It then cancels and
 * clears the timer so the timeout branch does not finish.
 */
package com.intellij.kubernetes.survey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.getAndUpdate

internal class DebugInKubernetesSurveyStoreTelepresenceUsageMonitorTelepresenceWasDisconnectedClosure(
  private val monitor: DebugInKubernetesSurveyStore.TelepresenceUsageMonitor,
  private val store: DebugInKubernetesSurveyStore
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    DebugInKubernetesSurveyStore.LOG.trace("monitor 1: telepresenceWasDisconnected() called")

    if (monitor.timerStarted.value) {
      DebugInKubernetesSurveyStore.LOG.trace("monitor 1: telepresenceWasDisconnected: call allowShowingSurveyAndCancelMonitoring()")
      store.allowShowingSurveyAndCancelMonitoring()

      DebugInKubernetesSurveyStore.LOG.trace("monitor 1: clearing timers and flags")
      // Taking the job and nulling the field in one atomic step means only one caller ends up
      // holding it to cancel.
      val job = monitor.timerJob.getAndUpdate { null }
      job?.cancel()
      monitor.timerStarted.value = false
    }
  }
}
