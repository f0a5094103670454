/*
 * Lets the user pick contexts to add from the refreshed kubeconfig setup plus any extra files in
 * the default kubeconfig directory. Open editor documents are saved, the configuration is
 * refreshed under a modal progress, and the usage event is logged. The already available contexts
 * are then merged with those read from the extra files and shown in a checkbox tree dialog. If the
 * user confirms, the checked contexts go to the shared base-class helper, and the steps after
 * saving run inside the notification manager's tryAndReport block.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.kubernetes.api.settings.KubeConfigPathProvider
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.ThreeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

internal class KubernetesAddContextAction : KubernetesAddContextActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    FileDocumentManager.getInstance().saveAllDocuments()
    // The base update only enables the action when a project exists, so this is expected to be
    // non-null.
    val project = e.project!!
    val apiProvider = KubernetesApiProvider.getInstance(project)
    KubernetesNotificationManager.getInstance(project).tryAndReport {
      runWithModalProgressBlocking(
        project = project,
        title = KubernetesBundle.message("k8s.config.progress.title.refreshing.config.files")
      ) {
        // The call blocks until the refresh ends, so availableContexts below is read from the
        // refreshed state.
        apiProvider.refreshConfiguration()
      }
      KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, "add-context")
      val availableContexts = apiProvider.kubeconfigFilesState.availableContexts
      val additionalContexts = readContexts(project) {
        // Directory listing is file I/O, so it runs on the IO dispatcher; a missing directory
        // yields an empty list.
        withContext(Dispatchers.IO) {
          // Regular files in the default kubeconfig directory that are not default kubeconfig paths
          KubeConfigPathProvider.defaultDirectoryPath
            .takeIf { it.isDirectory() }
            ?.listDirectoryEntries()
            ?.filter { it.isRegularFile() }
            ?.minus(KubeConfigPathProvider.service.defaultPaths)
            ?.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }
            .orEmpty()
        }
      }
      val contextsTreeDialog = ContextsTreeDialog(project, availableContexts + additionalContexts.contexts.values, additionalContexts.kubeConfig, ThreeState.NO)
      // Cancelling the dialog leaves the lambda without touching settings.
      if (!contextsTreeDialog.showAndGet()) return@tryAndReport
      val contexts = contextsTreeDialog.getCheckedContexts()
      connectToClusterIfNeeded(contexts, apiProvider, project)
    }
  }
}
