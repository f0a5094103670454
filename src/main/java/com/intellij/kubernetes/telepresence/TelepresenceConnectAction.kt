/*
 * Connects Telepresence to the current cluster namespace, through a toolbar action and suspend
 * helpers. The action launches a coroutine on the EDT in the project's Telepresence scope and runs
 * doTelepresenceConnectInteractively. It then maps each failure kind to an install prompt, a
 * traffic manager suggestion or a log entry. The interactive path and doTelepresenceConnect both
 * end in checkAvailabilityAndConnect. That function rejects a missing or outdated CLI, runs the
 * CLI connect on the IO dispatcher and refreshes availability and interceptions. It then turns the
 * problem or exit code into a TelepresenceResult. Namespace changes are joined before availability
 * is refreshed, so the connect sees the chosen namespace.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.ui.actions.computeWithProgressIcon
import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.kubernetes.view.ui.actions.show
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class TelepresenceConnectAction : DumbAwareAction() {

  companion object {
    private val LOG = Logger.getInstance(TelepresenceConnectAction::class.java)
  }

  /**
   * The action is visible only when the model has a Telepresence model and the feature is enabled.
   * When all namespaces are shown, or there is no model, the alternative text is used, because
   * actionPerformed will then ask for a namespace.
   */
  override fun update(e: AnActionEvent) {
    val apiModel = getApiModel(e)
    val telepresenceModel = apiModel?.telepresenceModel
    e.presentation.isVisible = (telepresenceModel != null) && TelepresenceModel.isEnabled()
    val nameSpaceSelected = apiModel?.isAllNamespaces?.not() ?: false
    if (!nameSpaceSelected) {
      e.presentation.text = KubernetesBundle.message("action.Telepresence.ConnectInterception.text.alt")
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // update hides the action whenever getApiModel returns null, because telepresenceModel is then
    // null too.
    val apiModel: KubernetesApiModelInterface = getApiModel(e)!!
    val project = apiModel.project
    KubernetesUsageTriggerCollector.TELEPRESENCE_ACTION_TRIGGERED_EVENT.log(apiModel.project, "telepresence-connect")
    // Runs on the EDT with the current modality so the namespace popup and the install prompts can
    // be shown. The coroutine lives in the project's scope, not in the action event.
    project.service<TelepresenceCoroutineScopeProvider>().coroutineScope.launch(Dispatchers.EDT + ModalityState.current().asContextElement()) {
        val result = doTelepresenceConnectInteractively(e, apiModel)
        // Each failure kind gets its own branch. An outdated CLI reuses the install flow as an
        // upgrade, and an outdated traffic manager reuses the install suggestion in updating mode.
        result.onFailure {
          when (it) {
            TelepresenceProblem.TelepresenceNotInstalled -> downloadAndInstallTelepresenceInteractive(project)
            TelepresenceProblem.TelepresenceOutdated -> downloadAndInstallTelepresenceInteractive(project, asUpgrade = true)
            TelepresenceProblem.TrafficManagerNotInstalled -> suggestInstallTrafficManager(apiModel, updating = false)
            TelepresenceProblem.TrafficManagerOutdated -> suggestInstallTrafficManager(apiModel, updating = true)
            is TelepresenceProblem.ErrorPrintedToConsoleOutput, is TelepresenceProblem.ErrorWithPrintableMessage, is TelepresenceProblem.ErrorWithoutConsoleOutput -> LOG.warn("Couldn't connect with Telepresence to cluster due to unexpected problem. Reason = $it")
            TelepresenceProblem.Cancelled -> LOG.debug("Connecting with Telepresence to cluster was cancelled")
          }
        }
    }
  }
}

/**
 * Shows a progress icon through the closure, then asks for a namespace only when all namespaces
 * are shown. Inside a background progress, it applies the namespace, refreshes availability and
 * connects. A cancelled popup gives null, which keeps the current namespace and still connects. On
 * success, it navigates to interceptions only if availability is now CONNECTED.
 */
internal suspend fun doTelepresenceConnectInteractively(e: AnActionEvent, apiModel: KubernetesApiModelInterface): TelepresenceResult<Unit> {
  val telepresenceModel = apiModel.telepresenceModel
  val project = apiModel.project
  // This call completes on the EDT before the namespace popup is considered.
  withContext(Dispatchers.EDT) {
    e.computeWithProgressIcon(TelepresenceConnectActionDoTelepresenceConnectInteractivelyClosure2x1(apiModel))
  }
  val namespaceToSelect = if (apiModel.isAllNamespaces) {
    selectNamespaceInPopup(apiModel, e)
  }
  else {
    null
  }

  return withBackgroundProgress(project, KubernetesBundle.message("progress.title.update.availability")) {
    if (namespaceToSelect != null) {
      // join waits for the namespace switch, so the availability refresh and the connect use the
      // new namespace.
      apiModel.scheduleSetNamespace(namespaceToSelect).join()
    }
    telepresenceModel.updateAvailability(false)

    val result = checkAvailabilityAndConnect(project, telepresenceModel, apiModel)
    if (result.isSuccess && telepresenceModel.availability == TelepresenceAvailability.CONNECTED) {
      telepresenceModel.navigateToInterceptionsIfNeed()
    }
    result
  }
}

/**
 * Suspends until the user picks an entry from knownNamespaces, which resumes with that value, or
 * closes the popup, which resumes with null. The isActive check in canceled stops a second resume
 * after onChosen, or after cancellation, which would otherwise throw.
 */
private suspend fun selectNamespaceInPopup(apiModel: KubernetesApiModelInterface, e: AnActionEvent): String? = withContext(Dispatchers.EDT) {
  suspendCancellableCoroutine { coroutine ->
    val title = KubernetesBundle.message("action.Kubernetes.Namespaces.text")
    val step = object : BaseListPopupStep<String>(title, apiModel.knownNamespaces.toList()) {
      override fun onChosen(selectedValue: String?, finalChoice: Boolean): PopupStep<*>? {
        coroutine.resume(selectedValue)
        return FINAL_CHOICE
      }

      override fun canceled() {
        // popup closed without a choice
        if (coroutine.isActive) coroutine.resume(null)
      }
    }
    val popup = JBPopupFactory.getInstance().createListPopup(step)
    popup.show(e)
  }
}

/**
 * check telepresence status and connect if needed
 */
internal suspend fun connectWithTelepresence(namespace: String, k8sModel: KubernetesApiModelInterface): TelepresenceResult<Unit> {
  val telepresenceModel = k8sModel.telepresenceModel
  // Refreshes availability first. If Telepresence is already CONNECTED, it returns success without
  // switching to the given namespace.
  telepresenceModel.updateAvailability(true)
  if (telepresenceModel.availability == TelepresenceAvailability.CONNECTED) {
    return TelepresenceResult.success(Unit)
  }

  val result = doTelepresenceConnect(k8sModel, namespace)
  if (result.isFailure) {
    return TelepresenceResult.failure(result.reason)
  }
  return TelepresenceResult.success(Unit)
}

/**
 * Waits for known namespaces to load and switches the request namespace only when it differs. It
 * then refreshes availability and connects. Unlike connectWithTelepresence, it does not skip the
 * connect when Telepresence is already connected.
 */
internal suspend fun doTelepresenceConnect(apiModel: KubernetesApiModelInterface, namespace: String): TelepresenceResult<Unit> {
  val telepresenceModel = apiModel.telepresenceModel
  val project = apiModel.project

  apiModel.asyncKnownNamespaces().await()
  if (apiModel.namespaceForRequest != namespace) {
    apiModel.scheduleSetNamespace(namespace).join()
  }

  telepresenceModel.updateAvailability(false)
  return checkAvailabilityAndConnect(project, telepresenceModel, apiModel)
}

/**
 * NOT_INSTALLED is checked before the version, and an unknown (null) version passes the version
 * check. After the CLI runs, availability and interceptions are refreshed even on failure. A
 * reported problem outranks the exit code. For example, exit code 1 with no problem becomes
 * ErrorPrintedToConsoleOutput("connection failed with exit code 1").
 */
private suspend fun checkAvailabilityAndConnect(project: Project,
                                                telepresenceModel: TelepresenceModelInterface,
                                                apiModel: KubernetesApiModelInterface): TelepresenceResult<Unit> {
  if (telepresenceModel.availability == TelepresenceAvailability.NOT_INSTALLED) {
    return TelepresenceResult.failure(TelepresenceProblem.TelepresenceNotInstalled)
  }

  val version = project.service<TelepresenceSharedExecutor>().lastDetectedVersion
  if (version != null && version < TelepresenceModel.MINIMAL_REQUIRED_VERSION) {
    return TelepresenceResult.failure(TelepresenceProblem.TelepresenceOutdated)
  }

  val (exitCode, problem) = executeCliTelepresenceConnect(project, apiModel, telepresenceModel)
  telepresenceModel.updateAvailability()
  telepresenceModel.refreshInterceptionsList()

  if (problem != null) return TelepresenceResult.failure(problem)
  if (exitCode != 0) {
    return TelepresenceResult.failure(TelepresenceProblem.ErrorPrintedToConsoleOutput("connection failed with exit code $exitCode"))
  }

  return TelepresenceResult.success(Unit)
}

private suspend fun executeCliTelepresenceConnect(
  project: Project,
  apiModel: KubernetesApiModelInterface,
  telepresenceModel: TelepresenceModelInterface,
): Pair<Int, TelepresenceProblem?> {
  // coroutineScope waits for any child work the closure launches in the passed outer scope, so the
  // call returns only after that work finishes. The closure itself runs on the IO dispatcher.
  return coroutineScope {
    withContext(Dispatchers.IO + CoroutineName("Execute CLI telepresence connect")) {
      TelepresenceConnectActionExecuteCliTelepresenceConnectClosure2x1(project, this@coroutineScope, apiModel, telepresenceModel).invoke(this)
    }
  }
}
