/*
 * Shows an editor banner on files that look like a kubeconfig but are not registered as one,
 * offering to register the file or dismiss the banner. collectNotificationData screens the file
 * against the project's Kubernetes settings and the indexing state, then returns a factory that
 * builds the panel. The panel's actions write back to those settings, and dismissal refreshes
 * every banner so the file is screened again.
 */
package com.intellij.kubernetes.ui.notifications

import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.i18n.KubernetesBundle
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

class KubeConfigNotificationProvider : EditorNotificationProvider {

  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent>? {
    // Files the user already dismissed are rejected first, before any detection work.
    if (KubernetesApiProjectSettings.getInstance(project).isMarkedNonKubeConfig(file)) return null
    if (KubeConfig.isKubeConfig(file, project)) return null
    // During indexing the heuristic check below is skipped, so the file gets no banner until
    // notifications are recomputed later.
    if (DumbService.isDumb(project)) return null

    return when (KubeConfig.isLikeKubeConfig(project, file)) {
      true -> Function { createKubeConfigNotificationPanel(project, file) }
      else -> null
    }
  }

  private fun createKubeConfigNotificationPanel(project: Project, file: VirtualFile): EditorNotificationPanel {
    val k8sProjectSettings = KubernetesApiProjectSettings.getInstance(project)
    val panel = EditorNotificationPanel(JBColor.PanelBackground, EditorNotificationPanel.Status.Info)
    panel.setText(KubernetesBundle.message("KubeConfigNotificationProvider.message"))
    panel.createActionLabel(KubernetesBundle.message("KubeConfigNotificationProvider.set.as.kube.config.action.title")) {
      // Assigns a new collection rather than changing the old one in place, so the property setter
      // runs.
      k8sProjectSettings.configFiles = k8sProjectSettings.configFiles + file
    }
    panel.createActionLabel(KubernetesBundle.message("KubeConfigNotificationProvider.dismiss.action.title")) {
      k8sProjectSettings.markNonKubeConfig(file)
      // Without this refresh the banner would stay open; the rerun of collectNotificationData now
      // stops at the dismissed-file check.
      EditorNotifications.getInstance(project).updateAllNotifications()
    }
    return panel
  }
}
