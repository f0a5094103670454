/*
 * Suggests adding a cluster in Kubernetes-related files when the project has no API models
 * configured. collectNotificationData passes through several gates: a running init job, a stored
 * suppression flag, indexing, the file kind and the kubeconfig state. If the kubeconfig state is
 * not yet initialised, it starts a lazy job in a project service, and returns nothing for now.
 * That job waits for configuration and then refreshes all notifications, which reruns the gates.
 * The same service also refreshes notifications whenever an API model is added or removed, so the
 * banner follows cluster changes. Dismissing sets a project property that hides the banner from
 * then on.
 */
package com.intellij.kubernetes.ui.notifications

import com.intellij.ide.util.PropertiesComponent
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.helm.chart.Chart
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.isKustomizationVirtualFile
import com.intellij.kubernetes.view.vfs.isPlainKubernetesFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import com.intellij.ui.JBColor
import java.util.function.Function
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

class KubernetesSuggestClusterConfigurationPanel : EditorNotificationProvider {
  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
    // While the init job runs there is no banner; the job's final refresh triggers this check
    // again.
    if (project.service<SubscriptionService>().apiInitJob.isActive) return null
    val suppressSuggestion = PropertiesComponent.getInstance(project)
      .isTrueValue("KUBERNETES_SUPPRESS_CONFIG_CLUSTER_SUGGESTION")
    if (suppressSuggestion) return null
    if (DumbService.isDumb(project)) return null
    if (!isKubernetesRelatedFile(file, project)) return null

    val kubernetesApiProvider = KubernetesApiProvider.getInstance(project)
    if (kubernetesApiProvider.kubeconfigFilesState == KubernetesApiProviderInterface.KubeconfigState.NOT_INITIALISED) {
      // Job.start on a lazy job only launches it the first time; later calls on a started or
      // finished job do nothing, so repeated files do not start duplicate work.
      project.service<SubscriptionService>().apiInitJob.start()
      return null
    }
    // A kubeconfig that failed to load suppresses the suggestion instead of pointing at adding a
    // cluster.
    if (kubernetesApiProvider.kubeconfigFilesState.errorMessage != null) return null
    // Any existing API model counts as a configured cluster.
    if (kubernetesApiProvider.apiModels.isNotEmpty()) return null

    return Function {
      val panel = EditorNotificationPanel(JBColor.PanelBackground, EditorNotificationPanel.Status.Info)
      panel.setText(KubernetesBundle.message("KubernetesSuggestClusterConfigurationPanel.text"))
      panel.createActionLabel(
        KubernetesBundle.message("KubernetesSuggestClusterConfigurationPanel.add.cluster"),
        "Kubernetes.AddContexts")
      panel.createActionLabel(KubernetesBundle.message("KubernetesSuggestClusterConfigurationPanel.dismiss")) {
        // Persists per project; the check at the top of collectNotificationData reads this key.
        PropertiesComponent.getInstance(project).setValue("KUBERNETES_SUPPRESS_CONFIG_CLUSTER_SUGGESTION", true)
        EditorNotifications.getInstance(project).updateAllNotifications()
      }
      panel
    }
  }


  /**
   * A file counts if any one of these checks matches.
   */
  private fun isKubernetesRelatedFile(file: VirtualFile, project: Project): Boolean = when {
    file.isPlainKubernetesFile(project) -> true
    KubeConfig.isKubeConfig(file, project) -> true
    Chart.isChartDefinitionYaml(file) -> true
    Chart.isChartsTemplateFile(file) -> true
    file.isKustomizationVirtualFile -> true
    else -> false
  }

  /**
   * Created on the first service lookup in collectNotificationData, so the model subscriptions
   * only begin once a file is first evaluated.
   */
  @Service(Service.Level.PROJECT)
  private class SubscriptionService(private val project: Project, scope: CoroutineScope) {
    val apiInitJob: Job

    init {
      val provider = KubernetesApiProvider.getInstance(project)
      scope.launch {
        // This collector keeps running for as long as the service scope is alive.
        merge(provider.apiModelAdded, provider.apiModelRemoved)
          .collect { EditorNotifications.getInstance(project).updateAllNotifications() }
      }

      // LAZY keeps this from running until collectNotificationData calls start; the async result
      // is never read.
      apiInitJob = scope.async(start = CoroutineStart.LAZY) {
        val kubernetesApiProvider = KubernetesApiProvider.getInstance(project)
        kubernetesApiProvider.awaitStateConfigured()
        EditorNotifications.getInstance(project).updateAllNotifications()
      }
    }
  }
}
