/*
 * Fetches log lines from the cluster and fills a tab's cache with them. createStreamingLogsFlow
 * merges one producer per container into a channel flow. streamContainer reads a pod container's
 * log over HTTP, while streamEvents lists cluster events and keeps polling while the slice is
 * open. streamingLogsStatusFlow counts the streams being followed. tabDataOf keeps a cache, loader
 * and provider per state manager until it is disposed. launchDownloadLogs loads recent lines, then
 * follows new ones, loads earlier ranges on a jump, and starts over from the clear instant on each
 * clear.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject
import com.intellij.openapi.util.Disposer
import io.kubernetes.client.openapi.ApiException
import io.kubernetes.client.openapi.apis.CoreV1Api
import io.kubernetes.client.openapi.models.CoreV1Event
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** One stream per container; the events source lists the events and, for an open slice, keeps polling them. */
fun createStreamingLogsFlow(
  containers: List<KubernetesContainerObject>,
  timeSlice: TimeSlice,
  apiModel: KubernetesApiModelInterface,
  streamingLogsStatusFlow: kotlinx.coroutines.flow.MutableStateFlow<Int>,
): Flow<KubernetesContextLog> = channelFlow {
  // Each container streams on its own IO coroutine; channelFlow keeps the flow open until all of
  // them finish.
  for (container in containers) launch(Dispatchers.IO) {
    val follow = timeSlice.endTime == null
    // Counts only open-ended streams. The finally lowers the count again on completion, failure or
    // cancellation.
    if (follow) streamingLogsStatusFlow.update { it + 1 }
    try {
      if (container is KubernetesEventContainerObject) streamEvents(container, timeSlice, apiModel)
      else streamContainer(container, timeSlice, apiModel)
    }
    finally {
      if (follow) streamingLogsStatusFlow.update { it - 1 }
    }
  }
}

private suspend fun ProducerScope<KubernetesContextLog>.streamContainer(container: KubernetesContainerObject, slice: TimeSlice,
                                                                        apiModel: KubernetesApiModelInterface) {
  val pod = container.parentPod.metadata!!
  // Counted from this machine's clock in whole seconds, so it asks from a little earlier; the lines before the begin are dropped below.
  val since = slice.beginTime?.let { (Instant.now().epochSecond - it.epochSecond + SINCE_MARGIN_SECONDS).coerceIn(1, MAX_REQUEST_RANGE_SECONDS) }
  // timestamps(true) makes the server prefix each line with its time, which fromString parses.
  // Following is requested only for an open slice.
  val call = CoreV1Api(apiModel.apiClient()).readNamespacedPodLog(pod.name, pod.namespace).container(container.name)
    .timestamps(true).sinceSeconds(since?.toInt()).follow(slice.endTime == null).buildCall(null)
  // Cancelling the coroutine cancels the HTTP call, so a blocked read of a followed stream ends.
  currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
  val response = runInterruptible { call.execute() }
  // A non-success status becomes an ApiException carrying its code and body.
  if (!response.isSuccessful) throw ApiException(response.code, response.body?.string())
  val body = response.body ?: return
  body.byteStream().bufferedReader().useLines { lines ->
    for (line in lines) {
      val log = KubernetesContextLog.fromString(line, container) ?: continue
      if (slice.beginTime != null && log.timestamp < slice.beginTime) continue
      // A closed slice ends this container's stream at its end.
      if (slice.endTime != null && log.timestamp > slice.endTime) break
      send(log)
    }
  }
}

private suspend fun ProducerScope<KubernetesContextLog>.streamEvents(container: KubernetesEventContainerObject, slice: TimeSlice,
                                                                     apiModel: KubernetesApiModelInterface) {
  // Each poll lists all events again. seen keeps the string form of every line sent, so a line
  // goes out once. The && means add runs only for lines inside the slice.
  val seen = ConcurrentHashMap.newKeySet<String>()
  while (true) {
    // Client and namespace are read again on each poll, so changes to them apply from the next
    // poll.
    val api = CoreV1Api(apiModel.apiClient())
    val namespace = apiModel.namespaceForRequest
    // A null namespace lists events across all namespaces.
    val events: List<CoreV1Event> = runInterruptible {
      (if (namespace == null) api.listEventForAllNamespaces().execute() else api.listNamespacedEvent(namespace).execute()).items
    }
    events.map { KubernetesContextLog.fromEvent(it, container.context) }
      .filter { slice.contains(it.timestamp) && seen.add(it.toString()) }
      .sorted()
      .forEach { send(it) }
    // A closed slice is listed only once.
    if (slice.endTime != null) return
    delay(EVENTS_POLL_MILLIS)
  }
}

private const val EVENTS_POLL_MILLIS = 2000L
private const val SINCE_MARGIN_SECONDS = 5L

/** The tab's cache and loader, kept while its state manager lives. */
internal class LogsTabData(val cache: LogConsistentContainerListFlowBasedCache<Instant, KubernetesContextLog, KubernetesContainerObject>,
                           val loader: KubernetesLogsLoader, val provider: KubernetesFastLogProvider)

/**
 * Holds one entry per state manager; the entry is removed when that manager is disposed.
 */
private val tabData = ConcurrentHashMap<KubernetesLogStateManager, LogsTabData>()

/**
 * Built once per state manager. The loader reads provider.periodSeconds through a lambda, so it
 * gets the provider's current value each time rather than a copy.
 */
internal fun tabDataOf(stateManager: KubernetesLogStateManager): LogsTabData = tabData.computeIfAbsent(stateManager) {
  val apiModel = stateManager.apiModel
  val provider = KubernetesFastLogProvider(stateManager.currentContainers, apiModel)
  Disposer.register(stateManager) { tabData.remove(stateManager) }
  LogsTabData(LogConsistentContainerListFlowBasedCache(apiModel.project, stateManager.currentContainers),
              KubernetesLogsLoader(apiModel.logsToProcessPatterns, stateManager.currentContainers, apiModel,
                                   stateManager.streamingLogsStatusFlow) { provider.periodSeconds }, provider)
}

/**
 * Adds lines to the cache and widens the consistent range when one is given. It grows the running
 * size by each line's size and pings the header fields to refresh.
 */
private fun KubernetesLogStateManager.add(data: LogsTabData, logs: Collection<KubernetesContextLog>, range: IdRange<Instant>?) {
  data.cache += logs
  range?.let { data.cache.relaxConsistentLogsRange(it) }
  largeLogsSizeFlow.update { size -> size + logs.sumOf { it.size } }
  updateTimePeriodAndSourcesFieldsFlow.tryEmit(Unit)
}

/** Fills the tab: a first page of recent lines, then every new line; a clear restarts from its instant. */
fun launchDownloadLogs(stateManager: KubernetesLogStateManager): Job = stateManager.coroutineScope.launch(
  CoroutineExceptionHandler { _, e -> LOG.info("Loading logs stopped", e) }) {
  val data = tabDataOf(stateManager)
  // A failed prediction is ignored.
  runCatching { data.provider.predictPeriodSeconds() }
  // A jump before the cached range loads the gap. With the range starting at 10:00, a jump to
  // 09:50 loads 09:50..10:00. A null begin uses now as the end, and a jump inside the range loads
  // nothing.
  launch {
    stateManager.jumpToTimestampFlow.collect { instant ->
      val range = data.cache.consistentLogsRange
      if (instant != null && instant != END_OF_LOGS_LABEL && range.beginTime?.let { instant < it } != false) {
        val slice = TimeSlice(instant, range.beginTime ?: Instant.now())
        stateManager.add(data, data.loader.downloadLogsInTimeRange(slice), slice)
      }
    }
  }
  var from: Instant? = null
  while (true) {
    // First loads lines up from from, with a predicate that holds while the cache has fewer than
    // DEFAULT_LOG_TO_BOUND_CAPACITY_LINES lines. It then follows new lines from the newest cached
    // timestamp.
    val page = launch {
      data.loader.downloadLogLinesUpFrom(from) { data.cache.size < DEFAULT_LOG_TO_BOUND_CAPACITY_LINES }
        .collect { (logs, range) -> stateManager.add(data, logs, range) }
      val latest = data.cache.snapshot.lastOrNull()?.timestamp ?: from ?: Instant.now()
      data.loader.streamLogsDownFlow(latest) { true }.collect { (logs, range) -> stateManager.add(data, logs, range) }
    }
    // Waits for a clear, whose instant becomes the next start. The old job is cancelled and the
    // cache emptied before the loop starts again.
    from = stateManager.clearLogsEvent.first()
    page.cancel()
    data.cache.clear()
    stateManager.largeLogsSizeFlow.value = 0
  }
}
