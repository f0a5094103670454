package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.settings.KubernetesLogsSettings

import io.kubernetes.client.openapi.models.CoreV1Event

import java.time.Instant

/**
 * A wrapper class for log entries from Kubernetes containers or clusters.
 *
 * Notes:
 * - Each log contains a minimal metadata and a raw message.
 *
 * @property timestamp The timestamp of the log entry.
 * @property message The raw log message.
 * @property sourceObject The source container object from which the log originated.
 *
 * @see [KubernetesContainerObject] for details about the container object.
 */
open class KubernetesContextLog protected constructor(override val timestamp: Instant, open val message: String, override val sourceObject: KubernetesContainerObject) : KubernetesContextLogInterface, ILogItem<KubernetesContainerObject, Instant>  {
  /**
   * This is computed once at construction. The size, toString and hashCode values reuse it.
   */
  val prettyTimestamp: String = prettyFormatInstant(timestamp)

  open val source: String
    get() = "${sourceObject.parentPod.metadata?.name} ${sourceObject.name}"

  // Length of toString() plus a trailing new line.
  val size: Int
    get() = 1 + prettyTimestamp.length + 3 + source.length + 2 + message.length + 1

  open val isEvent: Boolean = false

  /**
   * Returns a formatted string representation of the log entry based on the provided options.
   * The format includes:
   * - Timestamp in brackets (if [options.showTimestamp] is true)
   * - Source in parentheses (if [options.showSource] is true)
   * - Message content (if [options.showMessage] is true)
   *
   * The shown parts are separated by tabs: [timestamp]\t(source)\tmessage
   *
   * @param options The presentation settings that control which parts of the log entry to display
   * @return A formatted string representation of the log entry based on the provided options
   *
   * @see [KubernetesLogPresentationSettings] for configuration options
   */
  internal fun toString(options: KubernetesLogPresentationSettings): String = buildString {
    if (options.showTimestamp) {
      append("[${prettyTimestamp}]")
    }

    // A tab goes between timestamp and source only when both are shown, so a hidden part never
    // leaves a stray separator.
    if (options.showTimestamp && options.showSource) {
      append("\t")
    }

    if (options.showSource) {
      append("($source)")
    }

    // One tab goes before the message when anything precedes it, for example "[ts]\tmsg" when the
    // source is hidden.
    if ((options.showSource || options.showTimestamp) && options.showMessage) {
      append("\t")
    }

    if (options.showMessage) {
      append(message)
    }
  }

  override fun toString(): String {
    return "[${prettyTimestamp}]\t($source)\t${message}"
  }

  /**
   * Against another KubernetesContextLog, ties on timestamp are broken by source and then message.
   * Any other item is ordered by timestamp alone.
   */
  override fun compareTo(other: ILogItem<KubernetesContainerObject, Instant>): Int {
    if (other is KubernetesContextLog) {
      return comparator.compare(this, other)
    }

    return this.timestamp.compareTo(other.timestamp)
  }

  override fun equals(other: Any?): Boolean {
    val otherKubernetesLog = other as? KubernetesContextLog

    if (otherKubernetesLog == null) {
      return false
    }

    // Equality follows compareTo, so two logs with the same timestamp, source and message are
    // equal even when one is an event and the other is not.
    return this.compareTo(otherKubernetesLog) == 0
  }

  override fun hashCode(): Int {
    // Only the fields that equals compares, so equal logs hash alike.
    var result = timestamp.hashCode()
    result = 31 * result + message.hashCode()
    result = 31 * result + source.hashCode()
    return result
  }

  companion object {
    private val byTimestamp: Comparator<KubernetesContextLog> = compareBy(KubernetesContextLog::timestamp)
    private val bySource: Comparator<KubernetesContextLog> = byTimestamp.thenBy(KubernetesContextLog::source)
    private val comparator: Comparator<KubernetesContextLog> = bySource.thenBy(KubernetesContextLog::message)

    /**
     * Parse a single line of raw log output.
     * Expected format: "<timestamp> <message>".
     * The timestamp is expected to be the first value, detached from the rest of the message by a space " ".
     */
    fun fromString(rawInput: String, source: KubernetesContainerObject): KubernetesContextLog? {
      // ANSI CSI sequences are removed before splitting, so colour codes cannot sit in front of
      // the timestamp.
      val input = if (KubernetesLogsSettings.instance.dropAnsi) rawInput.stripAnsiCsi() else rawInput
      // Only the first space splits the line, so "2024-01-01T00:00:00Z a b" yields the message "a
      // b". A line with no space is dropped.
      val index = input.indexOf(' ')
      if (index == -1) {
        return null
      }

      val timestamp = input.substring(0, index)
      val message = input.substring(index + 1)
      // The prefix must be an ISO-8601 instant that Instant.parse accepts. A line that fails to
      // parse is logged and skipped, not thrown.
      val instant = try {
        Instant.parse(timestamp)
      } catch (e: Exception) {
        LOG.warnWithDebug("Failed to parse timestamp from raw input: $input. Exception: ${e.message}", e)

        return null
      }

      return KubernetesContextLog(instant, message, source)
    }

    fun fromEvent(event: CoreV1Event, context: Context): KubernetesContextLog {
      return KubernetesEventLog(event, context)
    }
  }
}
