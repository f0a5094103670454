/*
 * Gives resource actions a shared gate and helpers. The selected resource and its mapper are read
 * from the event's data context, and update shows the action only when both are present.
 * KubernetesResourceService runs suspended work in the project's coroutine scope and turns any
 * failure other than cancellation into a request-error notification. The closure class opens a
 * file descriptor in an editor when it is invoked, and touch finds a child of a folder or creates
 * it.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

/** An action on the selected resource of [resourceClass]; enabled when the view gives the resource and its mapper. */
abstract class KubernetesResourceActionBase<T : KubernetesObject>(private val resourceClass: KClass<T>) : KubernetesModelBasedDumbAwareAction() {
  protected val LOG = logger<KubernetesResourceActionBase<*>>()

  /**
   * Yields a resource only when exactly one item is selected and it is an instance of
   * resourceClass, and that isInstance check is what backs the unchecked cast. Two selected items,
   * no selection, or one item of another class all give null.
   */
  @Suppress("UNCHECKED_CAST")
  protected fun AnActionEvent.getResource(): T? = getData(KubernetesDataKeys.SELECTED_RESOURCES)?.singleOrNull()?.takeIf { resourceClass.isInstance(it) } as T?

  @Suppress("UNCHECKED_CAST")
  protected fun AnActionEvent.getMapper(): KubernetesResourceMapper<T, *>? = getData(KubernetesDataKeys.MAPPER) as KubernetesResourceMapper<T, *>?

  override fun update(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // Both values must be non-null, and otherwise the action is hidden as well as disabled.
    event.presentation.isEnabledAndVisible = event.getResource() != null && event.getMapper() != null
  }
}

/** Runs resource work off the EDT for as long as the project lives; failures become balloons. */
@Service(Service.Level.PROJECT)
class KubernetesResourceService(private val project: Project, private val coroutineScope: CoroutineScope) {
  fun schedule(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch {
    try {
      block()
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine ends as cancelled. Without this, the catch below
      // would report a cancelled job as a request error.
      throw e
    }
    catch (e: Exception) {
      KubernetesNotificationManager.getInstance(project).reportRequestError(e)
    }
  }

  companion object {
    fun getInstance(project: Project): KubernetesResourceService = project.service()
  }
}

/** Opens the file of [descriptor] in an editor. */
internal class KubernetesResourceVirtualFileBasedActionBaseActionPerformedClosure1x1(
  private val descriptor: OpenFileDescriptor,
  private val project: Project,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The true argument asks the opened editor to take focus.
    FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
  }
}

/** The child [name] of this folder, created when missing. */
fun VirtualFile.touch(name: String): VirtualFile = findChild(name) ?: createChildData(this, name)
