/*
 * Application-level settings persisted in kubernetes.xml. The platform calls getState to save and
 * loadState to restore, and dropAnsi reads and writes the current state object.
 */
package com.intellij.kubernetes.view.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** How log text is read: with `dropAnsi`, colour escape sequences are removed instead of shown. */
@Service(Service.Level.APP)
@State(name = "KubernetesLogsSettings", storages = [Storage("kubernetes.xml")])
class KubernetesLogsSettings : PersistentStateComponent<KubernetesLogsSettings.LogsViewState> {
  class LogsViewState {
    var dropAnsi: Boolean = false
  }

  /**
   * getState hands out this live object, so changes made through dropAnsi are exactly what gets
   * saved.
   */
  private var current = LogsViewState()

  override fun getState(): LogsViewState = current

  override fun loadState(state: LogsViewState) {
    // The whole object is replaced, so a LogsViewState obtained earlier no longer reflects the
    // settings.
    current = state
  }

  var dropAnsi: Boolean
    get() = current.dropAnsi
    set(value) { current.dropAnsi = value }

  companion object {
    @JvmStatic
    val instance: KubernetesLogsSettings get() = service()
  }
}
