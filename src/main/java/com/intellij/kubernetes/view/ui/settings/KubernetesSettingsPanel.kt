package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.api.settings.KubeConfigPathProvider
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.awt.LayoutManager
import javax.swing.JPanel

/** A part of the Kubernetes settings page: it edits some settings and applies or resets them with the page. */
abstract class KubernetesSettingsPanel(layout: LayoutManager) : JPanel(layout), Disposable {
  abstract fun isModified(): Boolean
  abstract fun apply()
  abstract fun reset()

  /**
   * There is nothing to release by default; panels that hold resources override this.
   */
  override fun dispose() {}
}

/** Lets the user pick kubeconfig files, starting in the default kubeconfig folder; empty when cancelled. */
fun chooseKubeConfigFiles(project: Project): List<VirtualFile> {
  val descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor().withTitle(message("kubeconfig.chooser.title"))
  // This is null when the folder does not exist; the chooser then opens at its own default.
  val start = VirtualFileManager.getInstance().findFileByNioPath(KubeConfigPathProvider.defaultDirectoryPath)
  // A cancelled chooser returns no files, so the list is empty.
  return FileChooser.chooseFiles(descriptor, project, start).toList()
}
