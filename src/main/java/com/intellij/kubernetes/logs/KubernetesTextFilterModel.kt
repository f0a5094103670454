/*
 * Holds one text filter setting in a state flow, updates it atomically, records usage through the
 * state manager on each update attempt, and keeps a log only when the current settings accept its
 * message.
 */
package com.intellij.kubernetes.logs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

@Suppress("UNCHECKED_CAST")
class KubernetesTextFilterModel<T : KubernetesTextLogFilterSettings>(val stateManager: KubernetesLogStateManager) : KubernetesLogFilterModel<T> {
  private val currentFilterSettings = MutableStateFlow(KubernetesTextLogFilterSettings("", false, false))

  override val value: T
    get() = currentFilterSettings.value as T

  override fun updateSettings(updateAction: (T) -> T): T {
    // Optimistic update: retries until no other writer changed the value between the read and
    // compareAndSet. updateAction and collectUsages run again on every retry, and the value from
    // before the winning update is returned.
    while (true) {
      val prevValue = currentFilterSettings.value
      val nextValue = updateAction(prevValue as T)
      collectUsages(stateManager, nextValue, prevValue)
      if (currentFilterSettings.compareAndSet(prevValue, nextValue)) {
        return prevValue
      }
    }
  }

  override val settingsFlow: Flow<T>
    get() = currentFilterSettings as Flow<T>

  override fun clearFilters() {
    updateSettings { logFilterSettings: T -> logFilterSettings.copy(text = "") as T }
  }

  override fun apply(log: KubernetesContextLog): Boolean {
    return value.apply(log.message)
  }

}
