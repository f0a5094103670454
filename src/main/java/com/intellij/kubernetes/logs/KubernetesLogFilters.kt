/*
 * Decides which log lines a tab shows and keeps the tab's current filter.
 * KubernetesLogFilterModelImpl holds one KubernetesLogFilterSettings in a state flow and replaces
 * it with a compare-and-set loop. It reports each changed field through collectUsages. Each line,
 * stripped of escape sequences, is tested against the text filter and the selected and excluded
 * patterns.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.logs.pattern.matching.LogCluster
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** A text filter: empty passes everything, a bad regex too. */
data class KubernetesTextLogFilterSettings(val text: String, val useRegex: Boolean, val matchCase: Boolean) {
  fun apply(message: String): Boolean = when {
    text.isEmpty() -> true
    // The regex is compiled on every call. A pattern that fails to compile makes runCatching fall
    // back to true, so every line passes.
    useRegex -> runCatching { Regex(text, if (matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE)).containsMatchIn(message) }
      .getOrDefault(true)
    else -> message.contains(text, ignoreCase = !matchCase)
  }
}

interface KubernetesLogFilterModel<T> {
  val value: T

  /** Changes the settings and returns the ones replaced. */
  fun updateSettings(updateAction: (T) -> T): T
  val settingsFlow: Flow<T>
  fun clearFilters()
  fun apply(log: KubernetesContextLog): Boolean
}

/** The filter of a logs tab: selected and excluded patterns, then text. */
data class KubernetesLogFilterSettings(
  val selectedPatterns: List<LogCluster> = emptyList(),
  val excludedPatterns: List<LogCluster> = emptyList(),
  val text: String = "",
  val useRegex: Boolean = false,
  val matchCase: Boolean = false,
) {
  private val textFilter get() = KubernetesTextLogFilterSettings(text, useRegex, matchCase)

  /**
   * All three checks must hold. With selected [A] and excluded [B], a line matching both fails. A
   * line matching neither also fails, unless no pattern is selected.
   */
  fun apply(message: String): Boolean =
    textFilter.apply(message) &&
    (selectedPatterns.isEmpty() || selectedPatterns.any { it.matches(message) }) &&
    excludedPatterns.none { it.matches(message) }
}

class KubernetesLogFilterModelImpl(private val stateManager: KubernetesLogStateManager) : KubernetesLogFilterModel<KubernetesLogFilterSettings> {
  private val current = MutableStateFlow(KubernetesLogFilterSettings())

  override val value: KubernetesLogFilterSettings get() = current.value

  /**
   * If another thread swaps the value between the read and compareAndSet, the loop retries with
   * the newer value. So updateAction and collectUsages may run more than once for one change. The
   * value returned is the one actually replaced.
   */
  override fun updateSettings(updateAction: (KubernetesLogFilterSettings) -> KubernetesLogFilterSettings): KubernetesLogFilterSettings {
    while (true) {
      val previous = current.value
      val next = updateAction(previous)
      collectUsages(stateManager, next, previous)
      if (current.compareAndSet(previous, next)) return previous
    }
  }

  /**
   * Exposes the state flow itself, so collectors get the latest settings and no repeat of an equal
   * value.
   */
  override val settingsFlow: Flow<KubernetesLogFilterSettings> get() = current

  override fun clearFilters() {
    // Resets to defaults, which let every line pass; the replaced settings are discarded.
    updateSettings { KubernetesLogFilterSettings() }
  }

  /**
   * Matches on the visible text, so a colour code between words cannot split a search term.
   */
  override fun apply(log: KubernetesContextLog): Boolean = value.apply(log.message.stripAnsiCsi())
}

private fun logUsage(stateManager: KubernetesLogStateManager, value: String) =
  KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(stateManager.apiModel.project, value)

/** Counts which parts of a text filter changed; no other effect, since it may run more than once per change. */
fun collectUsages(stateManager: KubernetesLogStateManager, newSettings: KubernetesTextLogFilterSettings, oldSettings: KubernetesTextLogFilterSettings) {
  // Regex and match-case report their new value, e.g. logs-filter-regex-true.
  if (newSettings.text != oldSettings.text) logUsage(stateManager, "logs-filter-text-changed")
  if (newSettings.useRegex != oldSettings.useRegex) logUsage(stateManager, "logs-filter-regex-" + newSettings.useRegex)
  if (newSettings.matchCase != oldSettings.matchCase) logUsage(stateManager, "logs-filter-match-case-" + newSettings.matchCase)
}

/**
 * Pattern lists are compared by list equality, so reordering them also counts as a change.
 */
fun collectUsages(stateManager: KubernetesLogStateManager, newSettings: KubernetesLogFilterSettings, oldSettings: KubernetesLogFilterSettings) {
  collectUsages(stateManager, KubernetesTextLogFilterSettings(newSettings.text, newSettings.useRegex, newSettings.matchCase),
                KubernetesTextLogFilterSettings(oldSettings.text, oldSettings.useRegex, oldSettings.matchCase))
  if (newSettings.selectedPatterns != oldSettings.selectedPatterns) logUsage(stateManager, "logs-filter-patterns-selected")
  if (newSettings.excludedPatterns != oldSettings.excludedPatterns) logUsage(stateManager, "logs-filter-patterns-excluded")
}
