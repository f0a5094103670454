/*
 * Holds the recent kubectl debug parameter templates as an immutable value, and provides an action
 * that opens the settings page where they are edited.
 */
package com.intellij.kubernetes.debug.recents

import com.intellij.kubernetes.view.ui.settings.KubernetesViewConfigurable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

/** The recent `kubectl debug` parameters, most recent first. */
data class KubernetesRecentEphemeralDebugsState(val templates: List<KubectlDebugRecentParametersTemplate> = emptyList())

/** Opens the settings page where the recents are edited. */
class KubectlOpenRecentDebugsSettingsAction : DumbAwareAction() {
  /**
   * update reads only the event's project, so it runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // The action is enabled only when the event has a project.
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.project, KubernetesViewConfigurable::class.java)
  }
}
