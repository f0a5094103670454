/*
 * Collects downloaded log entries: entries inside the time slice go into the shared sorted set,
 * and every entry, inside or not, goes to pattern processing.
 */
package com.intellij.kubernetes.logs

import java.time.Instant
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.flow.FlowCollector

internal class KubernetesLogsLoaderDownloadLogsInTimeRangeClosure2(val timeSlice: IdRange<Instant>,
                                                                   val acc: ConcurrentSkipListSet<KubernetesContextLog>,
                                                                   val loader: KubernetesLogsLoader): FlowCollector<KubernetesContextLog> {
  override suspend fun emit(value: KubernetesContextLog) {
    // The range must be a TimeSlice at runtime, or this cast throws.
    if ((timeSlice as TimeSlice).contains(value.timestamp)) {
      acc.add(value)
    }
    loader.logsToProcessPatterns.send(value)
  }
}
