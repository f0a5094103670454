/*
 * Lets the user choose which log columns (timestamp, source, message) a logs tab shows, using a
 * popup with three checkboxes. The checkboxes start from the current value of the state manager's
 * presentation settings flow. The flow is written only when the popup closes, so every close,
 * including a cancel or a click outside, applies whatever the checkboxes then show. Usage events
 * are logged once when the action runs and again for each column on close.
 */
package com.intellij.kubernetes.logs.actions

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.logs.KubernetesLogPresentationSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBCheckBox
import java.awt.GridLayout
import java.awt.event.MouseEvent
import javax.swing.JPanel

class ToggleLogColumnsAction : DumbAwareAction() {

  /**
   * Update runs on a background thread and only reads the log manager and the connection state.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val logsManager: KubernetesContextLogsManager? = e.logManager()

    // The action is disabled when the event carries no log manager, when its state manager is
    // disposed, or when the model is disconnected. Only isEnabled is cleared in that case, so
    // visibility stays as it was.
    if (logsManager == null || logsManager.isStateManagerDisposed() || logsManager.apiModel.isConnected.not()) {
      e.presentation.isEnabled = false
    } else {
      e.presentation.isEnabledAndVisible = true
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val logsManager = e.logManager() ?: return

    KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project, "logs-select-columns-action")

    // Each checkbox is preselected from the current settings snapshot, so closing the popup
    // unchanged writes back the same three flags.
    val timestampCheckbox = JBCheckBox(
      KubernetesBundle.message("k8s.logs.select.log.columns.action.checkbox.show.timestamp"),
      logsManager.stateManager.presentationSettingsStateFlow.value.showTimestamp
    )

    val sourceCheckbox = JBCheckBox(
      KubernetesBundle.message("k8s.logs.select.log.columns.action.checkbox.show.source"),
      logsManager.stateManager.presentationSettingsStateFlow.value.showSource
    )

    val messageCheckbox = JBCheckBox(
      KubernetesBundle.message("k8s.logs.select.log.columns.action.checkbox.show.message"),
      logsManager.stateManager.presentationSettingsStateFlow.value.showMessage
    )

    // Three rows and one column stack the checkboxes vertically in the order timestamp, source,
    // message.
    val panel = JPanel(GridLayout(3, 1)).apply {
      add(timestampCheckbox)
      add(sourceCheckbox)
      add(messageCheckbox)
    }

    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, panel)
      .setTitle(KubernetesBundle.message("k8s.logs.select.log.columns.action.popup.title.toggle.log.columns"))
      .setFocusable(true)
      .setRequestFocus(true)
      .setMovable(true)
      .setResizable(true)
      .setCancelOnClickOutside(true)
      .setCancelOnOtherWindowOpen(true)
      .setCancelKeyEnabled(true)
      .setModalContext(false)
      .createPopup()

    popup.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) {
        // This runs on any close, whether by a click outside, Escape or another window opening.
        // The new settings take the three flags in checkbox order and replace the flow's value.
        logsManager.stateManager.presentationSettingsStateFlow.value = KubernetesLogPresentationSettings(
          timestampCheckbox.isSelected,
          sourceCheckbox.isSelected,
          messageCheckbox.isSelected
        )

        triggerUsageCollector()
      }

      // One selected or excluded event is logged per column, so each close records three events.
      private fun triggerUsageCollector() {
        if (timestampCheckbox.isSelected) {
          KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project,
                                                                        "logs-timestamp-column-selected")
        } else {
          KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project,
                                                                        "logs-timestamp-column-excluded")
        }

        if (sourceCheckbox.isSelected) {
          KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project, "logs-source-column-selected")
        } else {
          KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project, "logs-source-column-excluded")
        }

        if (messageCheckbox.isSelected) {
          KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project, "logs-message-column-selected")
        } else {
          KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(logsManager.apiModel.project, "logs-message-column-excluded")
        }
      }
    })

    // Show the popup
    val inputEvent = e.inputEvent
    // A mouse invocation anchors the popup at the click point, and any other invocation centres it
    // in the focused window.
    if (inputEvent is MouseEvent) {
      popup.show(RelativePoint(inputEvent))
    }
    else {
      popup.showInFocusCenter()
    }
  }

}
