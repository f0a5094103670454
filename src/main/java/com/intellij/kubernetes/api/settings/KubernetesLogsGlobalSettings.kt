/*
 * Keeps the application-wide list of log highlighting patterns in kubernetes.xml, through one
 * state object that the platform saves and restores.
 */
package com.intellij.kubernetes.api.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** A regex whose matching log lines are coloured. */
data class LogHighlightingPattern(
  var pattern: String = "",
  var enabled: Boolean = true,
  var bold: Boolean = false,
  var italic: Boolean = false,
  var fgRgb: Int = 0,
  var fgRgbDark: Int = 0,
)

@Service(Service.Level.APP)
@State(name = "KubernetesLogsGlobalSettings", storages = [Storage("kubernetes.xml")])
class KubernetesLogsGlobalSettings : PersistentStateComponent<KubernetesLogsGlobalSettings.LogsState> {
  class LogsState {
    /**
     * Two defaults: the whole word error, and warn or warning, both case-insensitive. The \b word
     * boundaries keep words such as errors or warned from matching.
     */
    var highlighters: MutableList<LogHighlightingPattern> = mutableListOf(
      LogHighlightingPattern("(?i)\\berror\\b", bold = true, fgRgb = 0xCD3131, fgRgbDark = 0xF14C4C),
      LogHighlightingPattern("(?i)\\bwarn(ing)?\\b", fgRgb = 0xB58900, fgRgbDark = 0xE5E510),
    )
  }

  private var current = LogsState()

  override fun getState(): LogsState = current

  override fun loadState(state: LogsState) {
    current = state
  }

  /**
   * Copies are made in both directions, so editing a returned pattern changes nothing stored until
   * the list is set again.
   */
  var logsHighlighters: List<LogHighlightingPattern>
    get() = current.highlighters.map { it.copy() }
    set(value) { current.highlighters = value.map { it.copy() }.toMutableList() }

  companion object {
    @JvmStatic
    fun getInstance(): KubernetesLogsGlobalSettings = service()
  }
}
