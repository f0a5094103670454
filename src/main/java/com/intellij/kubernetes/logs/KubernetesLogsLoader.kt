/*
 * Loads container logs in two directions for a log view. The downward flow follows logs forward
 * from a start time, and the upward flow pages backward through time in windows that double in
 * size. Both directions read through createStreamingLogsFlow over the same container list. Each
 * direction has its own atomic flag, so a second concurrent collection of the same direction ends
 * at once with no items. downloadLogsInTimeRange collects one time slice into a sorted concurrent
 * set, and the upward loop reuses it for each window.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import java.time.Instant
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.takeWhile

internal class KubernetesLogsLoader(
  val logsToProcessPatterns: SendChannel<KubernetesContextLog>,
  private val containers: List<KubernetesContainerObject>,
  val apiModel: KubernetesApiModelInterface,
  val streamingLogsStatusFlow: MutableStateFlow<Int>,
  private val predictPeriodSeconds: () -> Long
) : LogsLoader<Instant, KubernetesContextLog, KubernetesContainerObject> {

  /**
   * Each flag is set by compareAndSet when its flow starts and cleared in a finally block, so an
   * exception cannot leave it set.
   */
  private val isLoadingUp = AtomicBoolean(false)
  private val isLoadingDown = AtomicBoolean(false)

  override fun streamLogsDownFlow(
    fromTime: Instant?,
    predicate: suspend (KubernetesContextLog) -> Boolean
  ): Flow<Pair<Collection<KubernetesContextLog>, IdRange<Instant>?>> {
    // The start time is fixed when the flow is built, not when it is collected.
    val time = fromTime ?: Instant.now()
    return channelFlow {
      // Only one downward stream runs at a time; the flag is held while the flow is collected.
      if (!isLoadingDown.compareAndSet(false, true)) return@channelFlow
      try {
        // Every container starts at the same time. The map is handed to the collector and read
        // afterwards to find the latest time.
        val containersLatestLogsTimes = mutableMapOf<KubernetesContainerObject, Instant>().apply {
          containers.forEach {
            put(it, time)
          }
        }
        try {
          val streamingFlow = createStreamingLogsFlow(containers,
                                                      TimeSlice(time, null),
                                                      apiModel,
                                                      streamingLogsStatusFlow)
            .takeWhile(KubernetesLogsLoaderStreamLogsDownFlowClosure1x2(predicate))
          // A StopFollowingLogsException ends this collection normally, so the follow-up step
          // below still runs.
          streamingFlow.collect(StreamLogsDownFlowCollector(this@channelFlow, this@KubernetesLogsLoader,
                                                         containersLatestLogsTimes))
        } catch (ignore: StopFollowingLogsException) {
        }
        // With an empty container list the map is empty, maxOrNull gives null, and the flow ends.
        val latest = containersLatestLogsTimes.values.maxOrNull() ?: return@channelFlow
        coroutineScope(KubernetesLogsLoaderStreamLogsDownFlowClosure1x5(containersLatestLogsTimes, latest,
                                                                        this@KubernetesLogsLoader, this@channelFlow))
      }
      finally {
        isLoadingDown.set(false)
      }
    }
  }

  override fun downloadLogLinesUpFrom(
    earliestTimestamp: Instant?,
    predicate: suspend (Set<KubernetesContextLog>) -> Boolean
  ): Flow<Pair<Collection<KubernetesContextLog>, IdRange<Instant>>> =
    channelFlow {
      val earliest = earliestTimestamp ?: Instant.now()
      // Starts older than now minus the limit are treated as having no more logs, so nothing is
      // requested.
      if (earliest.isBefore(Instant.now().minusSeconds(REQUEST_RANGE_SECONDS_TO_CONCLUDE_LOGS_ARE_EMPTY))) {
        return@channelFlow
      }
      if (!isLoadingUp.compareAndSet(false, true)) {
        return@channelFlow
      }
      try {
        var latest = earliest
        var periodSeconds = predictPeriodSeconds()
        while (true) {
          val earliestInSlice = latest.minusSeconds(periodSeconds)
          val logsRange = TimeSlice(earliestInSlice, latest)
          // The size check runs before the download, so a window over the limit is never fetched.
          // For example, a period of 60 requests 60, 120, 240 seconds and so on, stopping once the
          // next period exceeds the limit.
          if (periodSeconds > REQUEST_RANGE_SECONDS_TO_CONCLUDE_LOGS_ARE_EMPTY) {
            break
          }
          val logs = downloadLogsInTimeRange(logsRange)
          send(logs to logsRange)
          // The next window ends where this one began, so the windows touch without gaps.
          latest = earliestInSlice
          periodSeconds *= 2
          // The predicate sees each batch only after it has been sent.
          if (predicate(logs).not()) {
            break
          }
        }
      }
      finally {
        isLoadingUp.set(false)
      }
    }

  override suspend fun downloadLogsInTimeRange(timeSlice: IdRange<Instant>): ConcurrentSkipListSet<KubernetesContextLog> {
    val recentLogsAccumulator = ConcurrentSkipListSet<KubernetesContextLog>()
    try {
      // The cast requires callers to pass a TimeSlice.
      val streamingFlow = createStreamingLogsFlow(containers, timeSlice as TimeSlice, apiModel, streamingLogsStatusFlow)
      streamingFlow.collect(KubernetesLogsLoaderDownloadLogsInTimeRangeClosure2(timeSlice, recentLogsAccumulator, this))
    }
    catch (ignore: StopFollowingLogsException) {
    }
    // Logs gathered before a stop are still returned.
    return recentLogsAccumulator
  }
}
