package com.intellij.kubernetes.logs

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject
import com.intellij.openapi.editor.markup.RangeHighlighter
import io.kubernetes.client.openapi.models.CoreV1Event
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

interface KubernetesContextLogInterface {
  val timestamp: Instant
  val sourceObject: KubernetesContainerObject
}

/** Which parts of a log line the tab shows. */
data class KubernetesLogPresentationSettings(val showTimestamp: Boolean = true, val showSource: Boolean = true, val showMessage: Boolean = true)

/** Ends a log stream; not a cancellation, so the collectors can tell it apart. */
class StopFollowingLogsException : RuntimeException("Stop following logs")

/**
 * Shown in this machine's time zone, to the millisecond.
 */
private val PRETTY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

fun prettyFormatInstant(instant: Instant): String = PRETTY_FORMAT.format(instant)

/** A cluster event as a log line of the context's events source. */
class KubernetesEventLog(event: CoreV1Event, context: Context) : KubernetesContextLog(
  timestampOf(event),
  "${event.type ?: "Normal"} ${event.reason.orEmpty()} ${event.involvedObject.kind}/${event.involvedObject.name}: ${event.message.orEmpty()}",
  KubernetesEventContainerObject(context)
) {
  private val involved = "${event.involvedObject.kind}/${event.involvedObject.name}"

  /**
   * The source column shows only kind/name of the involved object.
   */
  override val source: String get() = involved
  override val isEvent: Boolean get() = true

  private companion object {
    /**
     * Takes the first timestamp present in this order. With none, the event gets EPOCH, sorts
     * first and falls outside any slice with a begin.
     */
    fun timestampOf(event: CoreV1Event): Instant =
      (event.lastTimestamp ?: event.eventTime ?: event.series?.lastObservedTime ?: event.firstTimestamp ?: event.metadata.creationTimestamp)
        ?.toInstant() ?: Instant.EPOCH
  }
}

/** A piece of a rendered log line with its look and, for a source, its link. */
class LogEntry(val message: String, val contentType: Lazy<ConsoleViewContentType>, val hyperLinkInfo: HyperlinkInfo? = null) {
  /**
   * Set when the entry is rendered and disposed before the next render.
   */
  var highlighter: RangeHighlighter? = null
}

class LogLineEntry<Id : Comparable<Id>, S : ILogSource, L : ILogItem<S, Id>>(val logEntries: List<LogEntry>, val log: L)
