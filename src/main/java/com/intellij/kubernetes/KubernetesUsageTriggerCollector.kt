/*
 * Defines the usage events the plug-in counts, all under one group id. Logging any of them records
 * the event and then publishes pluginUsed on the application message bus, so usage listeners hear
 * of every counted action.
 */
package com.intellij.kubernetes

import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object KubernetesUsageTriggerCollector {
  private const val GROUP_ID = "kubernetes.usage.trigger"

  @JvmField
  val ACTION_TRIGGERED_EVENT = UsageEvent("action.triggered")

  @JvmField
  val LOGS_API_ACTION_TRIGGERED = UsageEvent("logs.api.action.triggered")

  @JvmField
  val TELEPRESENCE_ACTION_TRIGGERED_EVENT = UsageEvent("telepresence.action.triggered")

  /** A counted event also tells the listeners that the plug-in is in use. */
  class UsageEvent(eventId: String) : EventId1<String>(GROUP_ID, eventId) {
    override fun log(project: Project?, value: String) {
      super.log(project, value)
      // Runs after the event is recorded, and reaches the listeners synchronously on the caller's
      // thread.
      ApplicationManager.getApplication().messageBus.syncPublisher(KubernetesPluginUsageListener.TOPIC).pluginUsed()
    }
  }
}
