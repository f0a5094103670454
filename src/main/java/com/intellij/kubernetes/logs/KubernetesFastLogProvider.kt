/*
 * Downloads one container's logs for a time slice and estimates how far back a log view must
 * reach. `downloadContainerLogsInTimeRange` collects a streaming flow until it ends or is stopped
 * by exception. It keeps in-slice entries and forwards every entry to pattern processing.
 * `KubernetesFastLogProvider` reads the tail of each non-event container and takes the earliest
 * timestamp. It stores that age, clamped to a range, in `periodSeconds`.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject
import io.kubernetes.client.openapi.apis.CoreV1Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import java.time.Instant
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.MutableStateFlow

internal val DEFAULT_LOG_FOLLOW_TIME_PERIOD: Duration = 1.minutes
/**
 * 360 days, that is 31,104,000 seconds; upper clamp for the predicted period.
 */
internal val MAX_REQUEST_RANGE_SECONDS: Long = 360.days.inWholeSeconds
/**
 * 25 times the maximum request range.
 */
internal val REQUEST_RANGE_SECONDS_TO_CONCLUDE_LOGS_ARE_EMPTY: Long = 25 * MAX_REQUEST_RANGE_SECONDS
internal const val DEFAULT_LOG_TO_BOUND_CAPACITY_LINES = 500

val END_OF_LOGS_LABEL: Instant = Instant.MAX

internal val LOG: Logger = logger<KubernetesFastLogProvider>()

internal suspend fun downloadContainerLogsInTimeRange(
  container: KubernetesContainerObject,
  timeSlice: TimeSlice,
  apiModel: KubernetesApiModelInterface,
  streamingLogsStatusFlow: MutableStateFlow<Int>
): List<KubernetesContextLog> {
  // Skip-list set keeps entries ordered and drops those that compare equal, so the result comes
  // back sorted rather than in arrival order.
  val acc = ConcurrentSkipListSet<KubernetesContextLog>()
  try {
    createStreamingLogsFlow(
      listOf(container),
      timeSlice,
      apiModel,
      streamingLogsStatusFlow
    )
    .collect {
      // Out-of-slice entries are dropped from the result but still reach the pattern channel
      // below.
      if (timeSlice.contains(it.timestamp)) {
        acc.add(it)
      }
      apiModel.logsToProcessPatterns.send(it)
    }
  }
  catch (e: StopFollowingLogsException) {
    // we use exceptions to stop following logs
  }

  return acc.toList()
}

/**
 * Guesses how far back the first page of a tab must reach: the age of the oldest of the last
 * [DEFAULT_LOG_TO_BOUND_CAPACITY_LINES] lines of each container, at least [DEFAULT_LOG_FOLLOW_TIME_PERIOD].
 */
internal class KubernetesFastLogProvider(private val containers: List<KubernetesContainerObject>,
                                         private val apiModel: KubernetesApiModelInterface) {
  /**
   * Written by `predictPeriodSeconds` and readable from other threads, which see the latest value.
   */
  @Volatile
  var periodSeconds: Long = DEFAULT_LOG_FOLLOW_TIME_PERIOD.inWholeSeconds
    private set

  suspend fun predictPeriodSeconds(): Long {
    val client = apiModel.apiClient()
    val earliest = containers.filter { it !is KubernetesEventContainerObject }.mapNotNull { container ->
      runCatching {
        // A null metadata throws here; `runCatching` turns that into null, so the container is
        // skipped.
        val pod = container.parentPod.metadata!!
        val tail = runInterruptible(Dispatchers.IO) {
          CoreV1Api(client).readNamespacedPodLog(pod.name, pod.namespace).container(container.name).timestamps(true)
            .tailLines(DEFAULT_LOG_TO_BOUND_CAPACITY_LINES).execute()
        }
        // With timestamps on, the first tail line is the oldest of the last 500; an unparsable
        // line yields null.
        tail?.lineSequence()?.firstOrNull()?.let { KubernetesContextLog.fromString(it, container)?.timestamp }
      }.getOrNull()
    }.minOrNull()
    // No timestamp from any container gives age 0, which the clamp raises to 60 seconds.
    val age = earliest?.let { Instant.now().epochSecond - it.epochSecond } ?: 0
    // Example: an oldest line two hours old gives 7200; one 400 days old is capped at 31,104,000.
    periodSeconds = age.coerceIn(DEFAULT_LOG_FOLLOW_TIME_PERIOD.inWholeSeconds, MAX_REQUEST_RANGE_SECONDS)
    return periodSeconds
  }
}
