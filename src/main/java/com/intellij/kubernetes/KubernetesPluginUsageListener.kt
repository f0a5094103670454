package com.intellij.kubernetes

import com.intellij.util.messages.Topic

/** Told each time a user action of the plug-in is counted. */
interface KubernetesPluginUsageListener {
  fun pluginUsed()

  /**
   * Published on the application bus, so listeners hear of plug-in use from every project.
   */
  companion object {
    @JvmField
    val TOPIC: Topic<KubernetesPluginUsageListener> = Topic.create("Kubernetes plugin usage", KubernetesPluginUsageListener::class.java)
  }
}
