/*
 * For each container and its start timestamp, downloads that container's logs from the start up to
 * one shared maximum timestamp and sends them into the producer scope. Containers are handled one
 * after another, and each send may suspend until the receiver takes the batch.
 */
package com.intellij.kubernetes.logs

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject

internal class KubernetesLogsLoaderStreamLogsDownFlowClosure1x5(private val map: Map<KubernetesContainerObject, Instant>,
                                                                private val maxTimestamp: Instant,
                                                                private val loader: KubernetesLogsLoader,
                                                                private val scope: ProducerScope<Pair<Collection<KubernetesContextLog>, IdRange<Instant>?>>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    for ((container, timestamp) in map) {
      val timeSlice = TimeSlice(timestamp, maxTimestamp)
      val logs = downloadContainerLogsInTimeRange(
        container,
        timeSlice,
        loader.apiModel,
        loader.streamingLogsStatusFlow)
      // The paired slice tells the receiver which time range the batch covers, while single
      // streamed entries are sent with a null range instead.
      scope.send(logs to TimeSlice(timestamp, maxTimestamp))
    }
  }
}
