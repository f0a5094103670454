package com.intellij.kubernetes.util

import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.splitApi.ApiEvent
import com.intellij.openapi.diagnostic.logger
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.util.AbstractMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/** One kind of resource of a model: listed once, then kept up to date by a watch. */
class KubernetesStateFlowWatcher<T : KubernetesObject>(private val model: KubernetesApiModel, private val entity: KubernetesEntity<T, *>) {
  /**
   * Keyed "namespace/name". A cluster-scoped resource has an empty namespace, for example
   * "/node-1".
   */
  private val entries = ConcurrentHashMap<String, T>()
  /**
   * True only after the initial list has been applied to the entries; clear() resets it.
   */
  @Volatile private var loaded = false
  private var job: Job? = null
  /**
   * tryEmit drops an event when no subscriber is present, or when a lagging subscriber has filled
   * the 256 or 1024 buffered slots.
   */
  private val events = MutableSharedFlow<Any>(extraBufferCapacity = 256)
  private val changes = MutableSharedFlow<ApiEvent<Map.Entry<String, T>>>(extraBufferCapacity = 1024)

  /** Status and watch events of this resource. */
  val eventFlow: Flow<Any> = events

  val list: Updates = Updates()

  inner class Updates {
    /** The current entries as added, then each change. */
    fun subscribe(scope: CoroutineScope): Flow<ApiEvent<Map.Entry<String, T>>> = changes.onSubscription {
      // The subscriber is registered before this snapshot is sent, so changes made after the
      // snapshot are not missed.
      entries.entries.toList().forEach { emit(ApiEvent.Added(AbstractMap.SimpleImmutableEntry(it))) }
    }
  }

  fun scheduleStartWatching(): Job = synchronized(this) {
    // Reuses a running job; a finished or cancelled one is replaced by a new launch.
    job?.takeIf { it.isActive } ?: model.coroutineScope.launch(Dispatchers.IO) { watch() }.also { job = it }
  }

  fun scheduleRestartWatching(): Job {
    // A cancelled job is no longer active, so a new job is always launched.
    synchronized(this) { job?.cancel() }
    return scheduleStartWatching()
  }

  /** Starts only on a connected cluster. */
  fun scheduleStartWatchingIfAllowed() {
    if (model.isConnected) scheduleStartWatching()
  }

  fun clear() {
    synchronized(this) { job?.cancel() }
    // Subscribers get no Deleted changes for these entries; only ValueClearedEvent tells of the
    // clear.
    entries.clear()
    loaded = false
    report(ValueClearedEvent)
  }

  /** A watch event goes to this watcher's listeners and to the model's. */
  private fun report(event: WatchStatusChangedEvent) {
    // Never suspends, so it can be called from non-suspending code.
    events.tryEmit(event)
    model.watchStatusEvents.tryEmit(event)
  }

  /** The watched entries, or one list call when nothing is watched yet; empty when that fails. */
  suspend fun getValueOrEmptyList(): List<T> =
    if (loaded) entries.values.toList()
    else try {
      // Cancellation is rethrown, so a cancelled caller does not get an empty list.
      getValue()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.info("Cannot list ${entity.kind}", e)
      emptyList()
    }

  /** A fresh list from the cluster; throws when it cannot be had. */
  suspend fun getValue(): List<T> {
    val client = model.apiClient()
    // The blocking list runs on IO and is interrupted if the coroutine is cancelled.
    return runInterruptible(Dispatchers.IO) { entity.list(client, model.namespaceForRequest) }
  }

  private fun key(value: T) = value.metadata.namespace.orEmpty() + "/" + value.metadata.name

  private fun put(value: T) {
    val previous = entries.put(key(value), value)
    // The same resourceVersion counts as no change: the new object is stored, but nothing is
    // emitted.
    if (previous != null && previous.metadata.resourceVersion == value.metadata.resourceVersion) return
    val entry = AbstractMap.SimpleImmutableEntry(key(value), value)
    changes.tryEmit(if (previous == null) ApiEvent.Added(entry) else ApiEvent.Modified(entry))
  }

  private fun remove(value: T) {
    // An unknown key emits nothing. The Deleted event carries the stored object, not the one
    // passed in.
    entries.remove(key(value))?.let { changes.tryEmit(ApiEvent.Deleted(AbstractMap.SimpleImmutableEntry(key(value), it))) }
  }

  private suspend fun watch() {
    // Status events use emit, so a full buffer makes the watch wait rather than lose them.
    events.emit(StateValueStatusEvent.LoadingStarted)
    val items = try {
      getValue()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // A failed list ends the job without a watch; entries and loaded stay as they were.
      events.emit(StateValueStatusEvent.Failed(e.message ?: e.javaClass.simpleName))
      report(WatchStartFailed)
      return
    }
    val keys = items.map { key(it) }.toSet()
    // Entries missing from the fresh list are removed first, with Deleted changes. Unchanged items
    // then emit nothing.
    entries.values.filter { key(it) !in keys }.forEach { remove(it) }
    items.forEach { put(it) }
    // Set before the watch starts, so readers from now on use the entries instead of listing.
    loaded = true
    events.emit(StateValueStatusEvent.LoadingEnded)
    try {
      val watch = entity.watch(model.apiClient(), model.namespaceForRequest, null)
      // The watch is closed however the job ends: normally, by an exception or by cancellation.
      currentCoroutineContext().job.invokeOnCompletion { watch.close() }
      report(WatchStartedEvent)
      // Interruptible, so cancelling the job interrupts a blocked read of the next event.
      runInterruptible {
        for (response in watch) {
          // Events without an object, and any type other than these three, are ignored.
          val value = response.`object` ?: continue
          when (response.type) {
            "ADDED", "MODIFIED" -> put(value)
            "DELETED" -> remove(value)
          }
        }
      }
      // Reached when the server ends the watch. Nothing here restarts it.
      report(WatchStoppedEvent)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      report(WatchStoppedWithException(e))
    }
  }

  companion object {
    private val LOG = logger<KubernetesStateFlowWatcher<*>>()
  }
}
