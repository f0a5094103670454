package com.intellij.kubernetes.logs

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

/** Where log lines come from; sources are map keys, so they are ordered. */
interface ILogSource : Comparable<ILogSource>

/** One log line: ordered by its source, then by its id. */
interface ILogItem<S : ILogSource, Id : Comparable<Id>> : Comparable<ILogItem<S, Id>> {
  val timestamp: Id
  val sourceObject: S
}

/** A range of ids; a null side is unbounded or not known yet. */
open class IdRange<Id : Comparable<Id>>(val beginTime: Id?, val endTime: Id?) {

  /** Widens this range to cover [newSlice] too. */
  fun relax(newSlice: IdRange<Id>): IdRange<Id> =
    IdRange(pickOrOther(beginTime, newSlice.beginTime) { a, b -> if (a <= b) a else b },
            pickOrOther(endTime, newSlice.endTime) { a, b -> if (a >= b) a else b })

  /**
   * A null side takes the other side's value, so null acts as unknown here, not unbounded. [null,
   * 20] relaxed with [5, null] gives [5, 20]; [10, 20] with [5, 15] gives [5, 20].
   */
  private inline fun pickOrOther(a: Id?, b: Id?, pick: (Id, Id) -> Id): Id? =
    if (a == null) b else if (b == null) a else pick(a, b)

  /**
   * Compares bounds only, so a TimeSlice equals an IdRange with the same bounds.
   */
  override fun equals(other: Any?): Boolean =
    other is IdRange<*> && other.beginTime == beginTime && other.endTime == endTime

  override fun hashCode(): Int = 31 * (beginTime?.hashCode() ?: 0) + (endTime?.hashCode() ?: 0)

  override fun toString(): String = "[$beginTime, $endTime]"

  companion object {
    /**
     * A new range on each call, with both sides unknown.
     */
    fun <Id : Comparable<Id>> EMPTY(): IdRange<Id> = IdRange(null, null)
  }
}

class TimeSlice(beginTime: Instant?, endTime: Instant?) : IdRange<Instant>(beginTime, endTime) {
  constructor(range: IdRange<Instant>) : this(range.beginTime, range.endTime)

  /** Inclusive at both ends; a null end is open. */
  fun contains(t: Instant): Boolean = (beginTime == null || t >= beginTime) && (endTime == null || t <= endTime)
}

interface ILogConsistentCache<Id : Comparable<Id>, L : ILogItem<S, Id>, S : ILogSource> {
  /** The range in which the cache holds every line there is. */
  val consistentLogsRange: IdRange<Id>
  val size: Int
  val snapshot: List<L>

  fun getLogsAround(timestamp: Id): List<L>
  fun takeLast(): List<L>
  fun indexOfFirst(predicate: (L) -> Boolean): Int
  operator fun plusAssign(newLogs: Collection<L>)
  fun clear()
  fun relaxConsistentLogsRange(newSlice: IdRange<Id>)
  fun unrelaxConsistentLogsRangeByLogsArrayBounderies()
}

interface ILogSubscribableConsistentCache<Id : Comparable<Id>, L : ILogItem<S, Id>, S : ILogSource> {
  fun addSubscriber(anotherCache: LogConsistentCache<Id, L, S>)
  fun removeSubscriber(subscriber: LogConsistentCache<Id, L, S>)
}

/** A cache that hands every line it takes on to its subscribers, e.g. one container's lines to the tab's merged cache. */
open class LogSubscribableConsistentCache<Id : Comparable<Id>, L : ILogItem<S, Id>, S : ILogSource> :
  LogConsistentCache<Id, L, S>(), ILogSubscribableConsistentCache<Id, L, S> {

  /**
   * forEach iterates a snapshot, so subscribers added or removed meanwhile do not disturb a
   * hand-off.
   */
  private val subscribers = CopyOnWriteArrayList<LogConsistentCache<Id, L, S>>()

  override fun addSubscriber(anotherCache: LogConsistentCache<Id, L, S>) {
    subscribers += anotherCache
  }

  override fun removeSubscriber(subscriber: LogConsistentCache<Id, L, S>) {
    subscribers -= subscriber
  }

  override fun plusAssign(newLogs: Collection<L>) {
    // This cache is filled first. Every subscriber then gets the same collection, and one added
    // twice gets it twice.
    super.plusAssign(newLogs)
    subscribers.forEach { it += newLogs }
  }
}
