/*
 * Lets the user choose kubeconfig files and add contexts from only those files. Documents are
 * saved and the configuration is refreshed under a modal progress before the file chooser opens.
 * The chosen files are read into contexts, shown in the checkbox tree dialog, and the checked ones
 * go to the base-class helper. An empty choice or a cancelled dialog ends the action without
 * changes.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.kubernetes.view.ui.settings.chooseKubeConfigFiles
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.ThreeState

internal class KubernetesAttachContextAction : KubernetesAddContextActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    FileDocumentManager.getInstance().saveAllDocuments()
    val project = e.project!!
    val apiProvider = KubernetesApiProvider.getInstance(project)
    KubernetesNotificationManager.getInstance(project).tryAndReport {
      KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, "attach-context")
      FileDocumentManager.getInstance().saveAllDocuments()

      @Suppress("UnstableApiUsage")
      runWithModalProgressBlocking(
        project = project,
        title = KubernetesBundle.message("k8s.config.progress.title.refreshing.config.files")
      ) {
        apiProvider.refreshConfiguration()
      }
      // toSet drops duplicate picks; an empty set means nothing was chosen, so the action stops
      // here.
      val kubeConfigFiles = chooseKubeConfigFiles(project).toSet()
      if (kubeConfigFiles.isEmpty()) return@tryAndReport
      // Unlike the add action, only the chosen files are read, and no refreshed contexts are
      // merged in.
      val contextsConfiguration = readContexts(project) { kubeConfigFiles }
      // ThreeState.UNSURE is passed here where the add action passes ThreeState.NO.
      val contextsTreeDialog = ContextsTreeDialog(project, contextsConfiguration.contexts.values, contextsConfiguration.kubeConfig, ThreeState.UNSURE)
      if (!contextsTreeDialog.showAndGet()) return@tryAndReport
      val contexts = contextsTreeDialog.getCheckedContexts()
      connectToClusterIfNeeded(contexts, apiProvider, project)
    }
  }
}
