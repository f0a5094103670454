/*
 * Fetches a resource's text through the API model inside a task scheduled on the project's
 * Kubernetes resource service, writes it into a virtual file inside an undoable write command,
 * then tells VCS listeners the file's base content changed and hands a file descriptor to the EDT.
 * Subclasses supply the ResourceContext and the target file. getContext runs first and feeds the
 * read; getOrCreateVirtualFile and then saveText run inside the write command, which is why both
 * are marked as needing the write lock.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.kubernetes.view.vfs.ResourceContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.execute
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.impl.VcsBaseContentProviderListener
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

abstract class KubernetesResourceVirtualFileBasedActionBase<T : KubernetesObject>(resourceClass: KClass<T>)
  : KubernetesResourceActionBase<T>(resourceClass) {

  override fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // The non-null assertions mean the action fails with an exception if the event carries no
    // project, resource or mapper.
    val project = event.project!!
    val resource = event.getResource()!!
    val mapper = event.getMapper()!!
    KubernetesResourceService.getInstance(project).schedule {
      val context = getContext(resource, mapper)
      // The read happens before the write command starts, so fetching the text never runs while
      // the write lock is held.
      val content = apiModel.read(resource, mapper.getEntity(), context.describe)
      // Global undo with confirmation lets the user revert the file write from anywhere, after
      // being asked. Recording against the active document is turned off.
      val file = WriteCommandAction
        .writeCommandAction(project)
        .withName(KubernetesBundle.message("action.Kubernetes.new.file.command.name"))
        .shouldRecordActionForActiveDocument(false)
        .withGlobalUndo()
        .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
        .execute<VirtualFile> {
          val virtualFile = getOrCreateVirtualFile(project, context)
          // A directory returned by a subclass is only reported through the log assertion;
          // saveText still runs on it.
          LOG.assertTrue(!virtualFile.isDirectory)
          saveText(virtualFile, content)
          virtualFile
        }
      // Published only after the write command has returned the file, so listeners see the saved
      // text.
      project.messageBus.syncPublisher(VcsBaseContentProviderListener.TOPIC).onFileBaseContentChanged(file)
      val descriptor = OpenFileDescriptor(project, file)
      withContext(Dispatchers.EDT, KubernetesResourceVirtualFileBasedActionBaseActionPerformedClosure1x1(descriptor, project))
    }
  }

  protected abstract fun getContext(resource: T, mapper: KubernetesResourceMapper<T, *>): ResourceContext<T, *>

  @RequiresWriteLock
  protected abstract fun getOrCreateVirtualFile(project: Project, context: ResourceContext<T, *>): VirtualFile

  /**
   * Open so that subclasses can change how the text is stored; by default it is written through
   * VfsUtil.
   */
  @RequiresWriteLock
  protected open fun saveText(file: VirtualFile, text: String) {
    VfsUtil.saveText(file, text)
  }
}
