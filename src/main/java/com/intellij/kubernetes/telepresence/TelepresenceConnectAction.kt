package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TelepresenceConnectAction : DumbAwareAction() {

  companion object {
    private val LOG = Logger.getInstance(TelepresenceConnectAction::class.java)
  }

  override fun update(e: AnActionEvent) {
    val apiModel = getApiModel(e)
    val telepresenceModel = apiModel?.telepresenceModel
    e.presentation.isVisible = (telepresenceModel != null) && TelepresenceModel.isEnabled()
    // Treats a missing api model like "all namespaces" and shows the alternative text.
    val nameSpaceSelected = getApiModel(e)?.isAllNamespaces?.not() ?: false
    if (!nameSpaceSelected) {
      e.presentation.text = KubernetesBundle.message("action.Telepresence.ConnectInterception.text.alt")
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // Assumes update() hid the action when no api model exists.
    val apiModel: KubernetesApiModelInterface = getApiModel(e)!!
    val project = apiModel.project
    KubernetesUsageTriggerCollector.TELEPRESENCE_ACTION_TRIGGERED_EVENT.log(apiModel.project, "telepresence-connect")
    // Runs on the EDT with the caller's modality, so interactive dialogs during connecting appear
    // correctly; the project service's scope owns the job's lifetime.
    project.service<TelepresenceCoroutineScopeProvider>().coroutineScope.launch(Dispatchers.EDT + ModalityState.current().asContextElement()) {
        val result = doTelepresenceConnectInteractively(e, apiModel)
        result.onFailure {
          when (it) {
            // Missing or outdated Telepresence and traffic manager problems turn into install
            // prompts; updating selects the upgrade flow.
            TelepresenceProblem.TelepresenceNotInstalled -> downloadAndInstallTelepresenceInteractive(project)
            TelepresenceProblem.TelepresenceOutdated -> downloadAndInstallTelepresenceInteractive(project, updating = true)
            TelepresenceProblem.TrafficManagerNotInstalled -> suggestInstallTrafficManager(apiModel, updating = false)
            TelepresenceProblem.TrafficManagerOutdated -> suggestInstallTrafficManager(apiModel, updating = true)
            is TelepresenceProblem.ErrorPrintedToConsoleOutput, is TelepresenceProblem.ErrorWithPrintableMessage, is TelepresenceProblem.ErrorWithoutConsoleOutput -> LOG.warn("Couldn't connect with Telepresence to cluster due to unexpected problem. Reason = $it")
            // Cancellation by the user is expected and logged only at debug level.
            TelepresenceProblem.Cancelled -> LOG.debug("Connecting with Telepresence to cluster was cancelled")
          }
        }
    }
  }
}
