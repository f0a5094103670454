/*
 * Turns parsed container logs into styled console segments, one `LogLineEntry` per log.
 * `buildLogEntriesList` reads the highlighting patterns once and calls `createLogEntry` per log.
 * Depending on the presentation settings, `createLogEntry` emits a timestamp, a bracketed
 * hyperlinked source, and the message. Messages with ANSI CSI sequences are split into styled
 * segments. Other messages take their color from the enabled pattern matching earliest in the
 * text. `disposeHighlighting` releases segment highlighters, and `joinToString` rebuilds the plain
 * text.
 */
package com.intellij.kubernetes.logs

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.kubernetes.api.settings.KubernetesLogsGlobalSettings
import com.intellij.kubernetes.api.settings.LogHighlightingPattern
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import com.intellij.ui.JBColor
import java.awt.Font
import java.time.Instant
import kotlin.lazy

/**
 * Default message style, with separate colors for light and dark themes.
 */
private val NORMAL_OUTPUT = ConsoleViewContentType(
  "KUBERNETES_LOGS_DEFAULT",
  TextAttributes(JBColor(0x08_08_08, 0xBC_BE_C4), null, null, null, 0)
)

private val TIMESTAMP_CONTENT_TYPE = ConsoleViewContentType(
  "KUBERNETES_TIMESTAMP",
  TextAttributes(JBColor.GRAY, null, null, null, 0)
)

val SOURCE_CONTENT_TYPE = ConsoleViewContentType(
  "KUBERNETES_SOURCE",
  TextAttributes(
    JBColor.namedColor("Link.activeForeground", JBColor(0x589DF6, 0x589DF6)),
    null,
    JBColor.namedColor("Link.activeForeground", JBColor(0x589DF6, 0x589DF6)),
    EffectType.LINE_UNDERSCORE,
    0)
)

/**
 * Shared lazy wrappers let constant segments reuse one content type instead of allocating per
 * line.
 */
private val LAZY_NORMAL = lazy { NORMAL_OUTPUT }
private val LAZY_SOURCE = lazy { SOURCE_CONTENT_TYPE }
private val LAZY_TIMESTAMP = lazy { TIMESTAMP_CONTENT_TYPE }

private val OPENING_BRACKET_ENTRY = LogEntry("(", LAZY_NORMAL)
private val CLOSING_BRACKET_TAB_ENTRY = LogEntry(")\t", LAZY_NORMAL)

private val LINE_BREAK_ENTRY = LogEntry("\n", LAZY_NORMAL)

fun buildLogEntriesList(
  logsList: List<KubernetesContextLog>,
  presentationSettings: KubernetesLogPresentationSettings,
  hyperLinkRegistry: KubernetesLogStateManager.HyperLinkCachedCreator
): List<LogLineEntry<Instant, KubernetesContainerObject, KubernetesContextLog>> {
  val logEntries = mutableListOf<LogLineEntry<Instant, KubernetesContainerObject, KubernetesContextLog>>()
  // Patterns are fetched once per batch, not once per log line.
  val highlighters = KubernetesLogsGlobalSettings.getInstance().logsHighlighters

  logsList.forEach { log ->
    val logLineEntry = LogLineEntry(
      createLogEntry(
        presentationSettings,
        log,
        hyperLinkRegistry,
        highlighters),
      log
    )

    logEntries.add(logLineEntry)
  }

  return logEntries
}

private fun createLogEntry(
  presentationSettings: KubernetesLogPresentationSettings,
  log: KubernetesContextLog,
  hyperLinkRegistry: KubernetesLogStateManager.HyperLinkCachedCreator,
  highlighters: List<LogHighlightingPattern>
) = buildList {
  if (presentationSettings.showTimestamp) {
    add(LogEntry("[${log.prettyTimestamp}]\t", LAZY_TIMESTAMP))
  }
  if (presentationSettings.showSource) {
    add(OPENING_BRACKET_ENTRY)
    // The source text is clickable through hyperlink info that the registry supplies for this log.
    add(LogEntry(log.source, LAZY_SOURCE, hyperLinkInfo = hyperLinkRegistry.getHyperlinkInfoForLog(log)))
    add(CLOSING_BRACKET_TAB_ENTRY)
  }
  if (presentationSettings.showMessage) {
    if (log.message.containsAnsiCsi()) {
      try {
        log.message
          .parseStringWithAnsiCsi()
          .forEach { add(it.toLogEntry()) }
        // Every branch ends the line with a newline, so consecutive logs never run together.
        add(LogEntry("\n", LAZY_NORMAL))
      }
      catch (e: KubernetesAnsiParsingException) {
        // On a parse failure, the escape sequences are stripped and the text is shown in the
        // default style.
        logger<AnsiSegment>().warnWithDebug("Exception during log ANSI line parsing", e)
        add(LogEntry(log.message.stripAnsiCsi() + "\n", LAZY_NORMAL))
      }
    }
    else {
      val logEntryContentType = determineContentType(log, highlighters)
      add(LogEntry(log.message + "\n",lazy { logEntryContentType }))
    }
  }
  else {
    // With the message hidden, a bare line break still separates the log lines.
    add(LINE_BREAK_ENTRY)
  }
}

private fun determineContentType(log: KubernetesContextLog, highlighters: List<LogHighlightingPattern>): ConsoleViewContentType {

  val message = log.message

  // The pattern whose match starts earliest wins. For example, patterns matching at indexes 10 and
  // 3 pick the second. On a tie, `minByOrNull` keeps the one listed first. Each regex is compiled
  // again for every message.
  val applicableHighlighter = highlighters
    .filter { it.enabled }
    .mapNotNull { highlighter ->
      val result = Regex(highlighter.pattern).find(message)
      if (result != null) Pair(highlighter, result.range.first) else null
    }
    .minByOrNull { (_, matchIndex) -> matchIndex }
    ?.first

  return if (applicableHighlighter != null) {
    // Bold and italic together combine into a `BOLD|ITALIC` style.
    val fontStyle =
      if (applicableHighlighter.bold && applicableHighlighter.italic) Font.BOLD or Font.ITALIC
      else if (applicableHighlighter.bold) Font.BOLD
      else if (applicableHighlighter.italic) Font.ITALIC
      else Font.PLAIN

    ConsoleViewContentType(
      "KUBERNETES_LOG_CVCT",
      TextAttributes(JBColor(applicableHighlighter.fgRgb, applicableHighlighter.fgRgbDark), null, null, null, fontStyle)
    )
  }
  else {
    NORMAL_OUTPUT
  }
}

val HYPERLINK_INFO_KEY: Key<HyperlinkInfo> = Key.create("HYPERLINK_INFO")

fun disposeHighlighting(logsToDispose: List<LogLineEntry<*, *, *>>) {
  // Segments without a highlighter are skipped; the others release their highlighter.
  logsToDispose.forEach { previousLogLine ->
    previousLogLine.logEntries.forEach { previousEntry -> previousEntry.highlighter?.dispose() }
  }
}

/**
 * Concatenates segment text with no separator; lines built by `createLogEntry` already end in a
 * newline.
 */
fun List<LogLineEntry<*, *, *>>.joinToString(): String {
  return this
    .flatMap { it.logEntries }
    .joinToString("") { it.message }
}
