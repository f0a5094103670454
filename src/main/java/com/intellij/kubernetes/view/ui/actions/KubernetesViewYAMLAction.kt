/*
 * Opens a resource as YAML by logging a usage event and then running the base flow. The base flow
 * reads the text and writes it into the file chosen here. Secrets go into the context's root
 * directory. Every other resource goes into a scratch file under the Kubernetes root type, at a
 * path built from the optional root directory name and the directory name. The companion lets
 * other UI code trigger the registered action by its ID.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.ide.scratch.RootType
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.kubernetes.view.scratch.KubernetesRootType
import com.intellij.kubernetes.view.vfs.ResourceContext
import com.intellij.kubernetes.view.vfs.getRootDirectory
import com.intellij.kubernetes.view.vfs.sanitizeFileName
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import io.kubernetes.client.common.KubernetesListObject
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.V1Secret
import java.awt.Component
import java.awt.event.InputEvent
import kotlin.reflect.KClass

/**
 * The unchecked cast of KubernetesObject::class lets this single action accept any resource type.
 */
class KubernetesViewYAMLAction<T: KubernetesObject> : KubernetesResourceVirtualFileBasedActionBase<T>(KubernetesObject::class as KClass<T>) {

  override fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // Usage is logged before the base work is scheduled, so it is counted even if the later read
    // or write fails.
    KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(event.project!!, "view-yaml")
    super.actionPerformed(apiModel, event)
  }

  @RequiresWriteLock
  override fun getOrCreateVirtualFile(project: Project, context: ResourceContext<T, *>): VirtualFile {
    // For example, a resource named nginx becomes nginx.yml after its name is sanitized.
    val fileName = context.getResourceName().sanitizeFileName() + ".yml"
    if (context.resource is V1Secret) {
      // Secrets are kept out of scratch files and are created through touch on the context's root
      // directory instead.
      return context.getRootDirectory(project).touch(fileName)
    } else {
      val path = StringBuilder()
      // The root directory name is optional. With root ctx and directory pods, the path is
      // ctx/pods before sanitizing. Without a root, it is just pods.
      context.getRootDirectoryName()?.let {
        path.append("$it/")
      }
      path.append(context.getDirectoryName())
      // create_if_missing makes the first view create the scratch file, and later views reuse the
      // same file.
      return ScratchFileService.getInstance().findFile(RootType.findByClass(KubernetesRootType::class.java), path.toString().sanitizeFileName() + "/" + fileName, ScratchFileService.Option.create_if_missing)
    }
  }

  override fun getContext(resource: T, mapper: KubernetesResourceMapper<T, *>): ResourceContext<T, out KubernetesListObject> {
    return ResourceContext(resource, mapper)
  }

  companion object {
    fun perform(component: Component, inputEvent: InputEvent? = null) {
      // The ID must match the action's registration, because the action is looked up by this
      // string.
      val action = ActionManager.getInstance().getAction("Kubernetes.ViewYAML")
      // The input event may be null, and the place is reported as unknown.
      ActionUtil.invokeAction(action, component, ActionPlaces.UNKNOWN, inputEvent, null)
    }
  }
}
