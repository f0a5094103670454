/*
 * Provides an IDE action that opens the kubeconfig file behind the current Kubernetes context,
 * plus a project service that performs the navigation on a coroutine. update shows the action
 * whenever there is a project. It enables the action only once KubernetesApiProvider already
 * exists, without creating it. actionPerformed walks from the API model to the current context and
 * then to its config file, stopping silently if any of these is absent, and hands the file to
 * Navigator. Navigator refreshes the file, applies file type overrides and only then navigates on
 * the EDT, logging any failure.
 */
package com.intellij.kubernetes.model

import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.settings.FileTypeOverrider
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.kubernetes.view.ui.actions.show
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = logger<OpenKubeConfigAction>()

class OpenKubeConfigAction : DumbAwareAction() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs on a background thread, which is enough because it only reads the project and an
    // already-created service.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    with(e.presentation) {
      val project = e.project
      isVisible = project != null
      // getServiceIfCreated keeps this check from instantiating the provider just to decide
      // enablement.
      isEnabled = project?.getServiceIfCreated(KubernetesApiProvider::class.java) != null
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // This relies on update hiding the action when there is no project.
    val project = e.project!!
    KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, "open-kube-config")
    val api = e.getApiModel() ?: return
    val context = api.currentContextObject ?: return
    val configFile = context.kubeConfigFile ?: return
    val configPaths = setOf(configFile)
    val navigator = project.service<Navigator>()
    // singleOrNull gives null unless exactly one path is present, and only then is the list popup
    // built below.
    val scheduled = configPaths.singleOrNull()?.let { single ->
      navigator.scheduleNavigateTo(single)
    }
    if (scheduled == null) {
      val popup = JBPopupFactory.getInstance().createListPopup(
        OpenKubeConfigActionActionPerformedClosure2(navigator, e.presentation.text, configPaths.sortedWith(OpenKubeConfigActionActionPerformedInlinedSortedByClosure<VirtualFile>())),
        3
      )
      popup.show(e)
    }
  }

  // The platform injects the project and the CoroutineScope, so jobs launched here belong to this
  // service's scope.
  @Service(Service.Level.PROJECT)
  class Navigator(private val project: Project, private val coroutineScope: CoroutineScope) {

    fun scheduleNavigateTo(file: VirtualFile): Job {
      // Uncaught failures inside the launched block are passed to LOG.error through this handler.
      return coroutineScope.launch(object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
          LOG.error(exception)
        }
      }) {
        val files = setOf(file)
        // The refresh comes first, so the overrider and the navigatable both work with the
        // refreshed file.
        KubeConfig.markDirtyAndRefresh(files)
        val overrider = serviceAsync<FileTypeOverrider>()
        // Overrides are applied for this project before the file is opened, so the editor is
        // created after its file type is settled.
        overrider.overrideFileTypes(listOf(project), files)
        // An offset of -1 requests no particular caret position.
        val navigation = PsiNavigationSupport.getInstance().createNavigatable(project, file, -1)
        // Opening an editor is UI work, so only this step switches to the EDT.
        withContext(Dispatchers.EDT) {
          navigation.navigate(true)
        }
      }
    }
  }

}
