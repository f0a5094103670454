/*
 * Keeps logs in a concurrent sorted storage set and serves windows of at most 250 of them, either
 * around a timestamp or at the end. It also tracks the timestamp range treated as consistent:
 * adding logs widens it by each batch's first and last timestamps, clear resets it, and unrelax
 * resets it to the cache's own first and last timestamps.
 */
package com.intellij.kubernetes.logs

import kotlin.math.max
import kotlin.math.min

open class LogConsistentCache<Id: Comparable<Id>, L : ILogItem<S, Id>, S : ILogSource> : ILogConsistentCache<Id, L, S> {

  protected val logsCache: SliceableStorageSet<L> = ConcurrentCopyOnWriteSliceableAvlStorageSet()

  private var _globalConsistentLogsRange = IdRange.EMPTY<Id>()
  override val consistentLogsRange
    get() = _globalConsistentLogsRange

  override val size: Int
    get() = logsCache.size

  override val snapshot: List<L>
    get() = logsCache.snapshot()

  fun sliceBetween(start: Int, end: Int): List<L> {
    return logsCache.sliceBetween(start, end)
  }

  private val totalLogsNeeded = 250

  override fun getLogsAround(timestamp: Id): List<L> {
    // Index of the first log whose timestamp is at or after the requested one.
    val newTimestampIndex = logsCache.lowerBound { it.timestamp >= timestamp }
    // No log at or after the timestamp: return the tail of the cache
    if (newTimestampIndex == -1 && logsCache.lastOrNull()?.timestamp?.let { it > timestamp } != true) {
      return logsCache.sliceBetween(max(0, logsCache.size - totalLogsNeeded), logsCache.size)
    }

    // Places the target about 100 entries into the window. For example, index 500 of 1000 gives
    // 400..650, index 30 gives 0..250, and index 950 gives start 850, end 1000, so the slice
    // shifts back to 750..1000 to keep 250 entries.
    val start = max(0, newTimestampIndex - 100)
    val end = min(start + totalLogsNeeded, logsCache.size)
    return logsCache.sliceBetween(max(0, end - totalLogsNeeded), end)
  }

  override fun takeLast(): List<L> {
    // With 1000 logs: start 900, end 1000, slice 750..1000, i.e. the last 250.
    val start = max(0, size - 100)
    val end = min(start + totalLogsNeeded, logsCache.size)
    return logsCache.sliceBetween(max(0, end - totalLogsNeeded), end)
  }

  override fun indexOfFirst(predicate: (L) -> Boolean): Int {
    return logsCache.lowerBound(predicate)
  }

  override fun plusAssign(newLogs: Collection<L>) {
    logsCache += newLogs
    // first() and last() throw on an empty collection, so an empty batch leaves the range
    // unchanged.
    if (newLogs.isNotEmpty()) {
      relaxConsistentLogsRange(IdRange(newLogs.first().timestamp, newLogs.last().timestamp))
    }
  }

  override fun clear() {
    logsCache.clear()
    _globalConsistentLogsRange = IdRange.EMPTY<Id>()
  }

  override fun relaxConsistentLogsRange(newSlice: IdRange<Id>) {
    _globalConsistentLogsRange = _globalConsistentLogsRange.relax(newSlice)
  }

  override fun unrelaxConsistentLogsRangeByLogsArrayBounderies() {
    _globalConsistentLogsRange = IdRange(logsCache.firstOrNull()?.timestamp, logsCache.lastOrNull()?.timestamp)
  }

}
