/*
 * Forwards each streamed log entry at once as a one-item batch with no time range, hands it to
 * pattern processing, and moves the container's latest-seen timestamp forward.
 */
package com.intellij.kubernetes.logs

import java.time.Instant
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject

internal class StreamLogsDownFlowCollector(private val scope: ProducerScope<Pair<Collection<KubernetesContextLog>, IdRange<Instant>?>>,
                                           private val loader: KubernetesLogsLoader,
                                           private val map: MutableMap<KubernetesContainerObject, Instant>
) : FlowCollector<KubernetesContextLog> {
  override suspend fun emit(value: KubernetesContextLog) {
    scope.send(listOf(value) to null)
    loader.logsToProcessPatterns.send(value)
    // Every source container must already have an entry in the map, or the !! throws.
    val lastTimestamp = map[value.sourceObject]!!
    map[value.sourceObject] = maxOf(lastTimestamp, value.timestamp)
  }
}
