/*
 * Splits incoming logs by source into one cache per container in a fixed list, and registers a
 * single global cache as a subscriber of each container cache; all reads are served from that
 * global cache. A read-write lock guards the work: ordinary calls take the read lock and may run
 * together, while clear takes the write lock and so runs alone. Range handling works per
 * container. Widening takes the union of the container ranges, while the reported consistent range
 * is their intersection.
 */
package com.intellij.kubernetes.logs

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

open class LogConsistentContainerListFlowBasedCache<Id : Comparable<Id>, L : ILogItem<S, Id>, S: ILogSource>(
  val project: Project,
  private val containers: List<S>
) : ILogConsistentCache<Id, L, S>, ILogSubscribableConsistentCache<Id, L, S> {
  /**
   * Sorted by source with no comparator, so S must be naturally comparable or insertion fails with
   * ClassCastException.
   */
  private var containersConsistentLogs: ConcurrentSkipListMap<S, LogSubscribableConsistentCache<Id, L, S>> = ConcurrentSkipListMap()
  private val rebuildChangeMutex = ReentrantReadWriteLock()

  private val _globalConsistentCache = LogSubscribableConsistentCache<Id, L, S>()

  init {
    initializeContainersCaches()
  }

  override fun plusAssign(newLogs: Collection<L>) {
    rebuildChangeMutex.read {
      newLogs.forEach { logItem ->
        val containerLogs = containersConsistentLogs.getOrPut(logItem.sourceObject) {
          LogSubscribableConsistentCache()
        }
        containerLogs += listOf(logItem)
      }
    }
  }

  override fun relaxConsistentLogsRange(newSlice: IdRange<Id>) {
    relaxContainersTimeRange(newSlice,  this.containers)
  }

  private fun relaxContainersTimeRange(newTimeSlice: IdRange<Id>, containersList: List<S>) {
    rebuildChangeMutex.read {
      // Looks up only the constructor's container list, never any extra source caches made by
      // plusAssign.
      containersList.map { containersConsistentLogs[it] }.forEach { containerCache ->
        if (containerCache == null) {
          LOG.error("Invalid relax call")
          // Exits the whole locked block, so the containers after the missing one are not relaxed
          // either.
          return@read
        } else {
          containerCache.relaxConsistentLogsRange(newTimeSlice)
        }
      }
    }
  }

  override fun addSubscriber(anotherCache: LogConsistentCache<Id, L, S>) {
    rebuildChangeMutex.read {
      _globalConsistentCache.addSubscriber(anotherCache)
    }
  }

  override fun removeSubscriber(subscriber: LogConsistentCache<Id, L, S>) {
    rebuildChangeMutex.read {
      _globalConsistentCache.removeSubscriber(subscriber)
    }
  }

  override fun unrelaxConsistentLogsRangeByLogsArrayBounderies() {
    val activeContainersCaches = getActiveContainerCaches()
    activeContainersCaches.forEach {
      it.unrelaxConsistentLogsRangeByLogsArrayBounderies()
    }
    // Widest range covering all containers: earliest begin, latest end
    val minTime = activeContainersCaches.mapNotNull { consistentLogs -> consistentLogs.consistentLogsRange.beginTime }.minOrNull()
    val maxTime = activeContainersCaches.mapNotNull { consistentLogs -> consistentLogs.consistentLogsRange.endTime }.maxOrNull()
    val slice = IdRange(minTime, maxTime)
    // Calls relaxConsistentLogsRange after the per-container steps and outside any lock held here.
    relaxConsistentLogsRange(slice)
  }

  // Range consistent for every container: latest begin, earliest end
  override val consistentLogsRange: IdRange<Id>
    get() {
      rebuildChangeMutex.read {
        val activeContainersCaches = getActiveContainerCaches()
        // For example, A [3,8] and B [5,10] give [5,8]; if no container has a begin time, that
        // bound is null.
        val minTime = activeContainersCaches.mapNotNull { consistentLogs -> consistentLogs.consistentLogsRange.beginTime }.maxOrNull()
        val maxTime = activeContainersCaches.mapNotNull { consistentLogs -> consistentLogs.consistentLogsRange.endTime }.minOrNull()
        return IdRange(minTime, maxTime)
      }
    }

  /**
   * Read without the lock, unlike snapshot, so it may be taken while clear is running.
   */
  override val size: Int get() = _globalConsistentCache.size

  override val snapshot: List<L>
    get() {
      rebuildChangeMutex.read {
        return _globalConsistentCache.snapshot
      }
    }

  override fun takeLast(): List<L> {
    rebuildChangeMutex.read {
      return _globalConsistentCache.takeLast()
    }
  }

  override fun getLogsAround(timestamp: Id): List<L> {
    rebuildChangeMutex.read {
      return _globalConsistentCache.getLogsAround(timestamp)
    }
  }

  override fun indexOfFirst(predicate: (L) -> Boolean): Int {
    return _globalConsistentCache.indexOfFirst(predicate)
  }


  override fun clear() {
    // The write lock waits for every read-locked call to finish, so no item is added while the
    // caches are being emptied.
    rebuildChangeMutex.writeLock().withLock {
      getActiveContainerCaches().forEach { upstream ->
        upstream.clear()
      }
      _globalConsistentCache.clear()
    }
  }

  private fun initializeContainersCaches() {
    if (containers.isEmpty()) {
      // An empty container list is rejected at construction.
      throw IllegalStateException("Init empty cache")
    }
    containers.map { container ->
      containersConsistentLogs.getOrPut(container) { LogSubscribableConsistentCache() }
    }.forEach {
        cache -> cache.addSubscriber(_globalConsistentCache)
    }
  }

  private fun getActiveContainerCaches() =
    containers
      .map { containersConsistentLogs.getOrPut(it) { LogSubscribableConsistentCache() } }
}
