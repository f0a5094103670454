/*
 * Forwards IDE events to the object returned by DebugInKubernetesSurveyStore.getInstance(), as
 * input for the Debugging in Kubernetes survey. Each nested class implements one platform listener
 * or the project startup activity. When its callback fires, it calls one matching method on the
 * store. The classes keep no state of their own, so any counting or ordering is done by the store.
 * The two connection listeners report only changes into or out of the connected state. A change
 * between two non-connected states produces no call.
 */
package com.intellij.kubernetes.survey

import com.intellij.execution.ExecutionListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.kubernetes.KubernetesPluginUsageListener
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiModel.ClusterStatus
import com.intellij.kubernetes.api.KubernetesApiModel.Connected
import com.intellij.kubernetes.api.KubernetesConnectionStatusListener
import com.intellij.kubernetes.telepresence.TelepresenceAvailability
import com.intellij.kubernetes.telepresence.TelepresenceAvailabilityListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class ObserversForDebugInKubernetesSurvey {

  class MyRunListener : ExecutionListener {

    /**
     * Called when a launch is scheduled, for any executor id, so run and debug launches are
     * reported the same way.
     */
    override fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {
      DebugInKubernetesSurveyStore.getInstance()
        .runOrDebugWasLaunched()
    }
  }


  class MyProjectStartupActivity : ProjectActivity {

    /**
     * Runs once for each project that is opened.
     */
    override suspend fun execute(project: Project) {
      DebugInKubernetesSurveyStore.getInstance()
        .projectOpened()
    }
  }


  class MyDocumentChangeListener : DocumentListener {

    override fun documentChanged(event: DocumentEvent) {
      DebugInKubernetesSurveyStore.getInstance()
        .documentChanged(event)
    }
  }


  class MyTelepresenceAvailabilityListener : TelepresenceAvailabilityListener {

    override fun availabilityChanged(oldAvailability: TelepresenceAvailability, newAvailability: TelepresenceAvailability) {
      // A change into CONNECTED reports a connect, and a change out of CONNECTED reports a
      // disconnect. For example, NOT_INSTALLED to CONNECTED calls telepresenceWasConnected, and
      // CONNECTED to NOT_INSTALLED calls telepresenceWasDisconnected. If both old and new are
      // CONNECTED, the first branch matches and a connect is reported again.
      if (newAvailability == TelepresenceAvailability.CONNECTED) {
        DebugInKubernetesSurveyStore.getInstance()
          .telepresenceWasConnected()
      }
      else if (oldAvailability == TelepresenceAvailability.CONNECTED) {
        DebugInKubernetesSurveyStore.getInstance()
          .telepresenceWasDisconnected()
      }
    }
  }


  class MyKubernetesConnectionStatusListener : KubernetesConnectionStatusListener {

    override fun connectionStatusChanged(apiModel: KubernetesApiModel, oldStatus: ClusterStatus, newStatus: ClusterStatus) {
      // Same rule as for Telepresence, with the Connected status object compared by equality.
      // Changes between two non-connected statuses are ignored.
      if (newStatus == Connected) {
        DebugInKubernetesSurveyStore.getInstance()
          .kubernetesClusterWasConnected()
      }
      else if (oldStatus == Connected) {
        DebugInKubernetesSurveyStore.getInstance()
          .kubernetesClusterWasDisconnected()
      }
    }
  }


  class MyKubernetesPluginUsageListener : KubernetesPluginUsageListener {

    override fun pluginUsed() {
      DebugInKubernetesSurveyStore.getInstance()
        .kubernetesPluginWasUsed()
    }
  }
}
