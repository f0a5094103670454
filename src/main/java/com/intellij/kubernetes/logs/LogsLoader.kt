/*
 * Declares how logs are fetched: a stream down from a start time, a stream going up from the
 * earliest timestamp (each batch comes with its Instant range, which may be null only when going
 * down), and a one-shot fetch of one range.
 */
package com.intellij.kubernetes.logs

import java.time.Instant
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.flow.Flow

interface LogsLoader<Id : Comparable<Id>, L : ILogItem<S, Id>, S: ILogSource> {
  fun streamLogsDownFlow(fromTime: Id?, predicate: suspend (L) -> Boolean): Flow<Pair<Collection<KubernetesContextLog>, IdRange<Instant>?>>

  fun downloadLogLinesUpFrom(earliestTimestamp: Id?, predicate: suspend (Set<L>) -> Boolean): Flow<Pair<Collection<KubernetesContextLog>, IdRange<Instant>>>

  suspend fun downloadLogsInTimeRange(timeSlice: IdRange<Id>): ConcurrentSkipListSet<L>?
}
