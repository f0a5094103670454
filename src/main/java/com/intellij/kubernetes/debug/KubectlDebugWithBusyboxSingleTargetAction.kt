/*
 * Adds an action that starts a kubectl debug session on one container of a selected pod, using a
 * busybox image and no custom command. update hides the action unless kubectl debug support is
 * enabled and the selection resolves to one non-ephemeral container, and actionPerformed relies on
 * that check. actionPerformed finds the V1Container and launches a coroutine in the model's scope.
 * The coroutine runs the command under cancellable background progress and turns each kind of
 * failure into an error dialog shown on the EDT.
 */
package com.intellij.kubernetes.debug

import com.intellij.openapi.ui.Messages
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.ui.actions.KubernetesModelBasedDumbAwareAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress

import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1Pod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = logger<KubectlDebugWithBusyboxSingleTargetAction>()

internal class KubectlDebugWithBusyboxSingleTargetAction : KubernetesModelBasedDumbAwareAction() {

  override fun update(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    // When support is off, the item is both disabled and hidden, and the selection is never
    // inspected.
    if (!isKubectlDebugSupportEnabled()) {
      event.presentation.isEnabledAndVisible = false
      return
    }
    // A pod-only selection gives a null container; for example, a pod with containers app and
    // sidecar and nothing else selected has two non-ephemeral containers, so the item is hidden.
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(event)
    // If no container was selected explicitly, show the menu item only if the pod has exactly one container
    // that is not ephemeral.
    event.presentation.isVisible =
      selectedPod != null && selectedContainer != null && !selectedContainer.isEphemeral()
      || selectedPod != null && selectedContainer == null && getContainersExceptEphemeral(selectedPod).size == 1
  }

  override fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(event)
    if (selectedPod == null) error("Pod is not presented in the dataContext")
    // single() throws unless exactly one non-ephemeral container remains, which update is expected
    // to have ensured.
    val container = when {
                      selectedContainer != null -> {
                        // A selected container object without a spec is logged as an error and the
                        // action returns without launching anything.
                        selectedContainer.containerSpec
                        ?: return LOG.error("no V1Container object in the selected KubernetesContainerObject: $selectedContainer")
                      }
                      else ->
                        getContainersExceptEphemeral(selectedPod).single() // validated in `update`
                    }

    // The current modality state goes into the coroutine context so that EDT work started from it,
    // such as the error dialog, runs under the modality of the invoking UI.
    apiModel.coroutineScope.launch(ModalityState.current().asContextElement()) { doKubectlDebugWithBusybox(apiModel, selectedPod, container) }
  }

  private suspend fun doKubectlDebugWithBusybox(apiModel: KubernetesApiModelInterface, pod: V1Pod, container: V1Container) {
    // A missing pod or container name throws inside the launched coroutine, before any progress is
    // shown.
    val podName = pod.metadata?.name ?: error("Pod name is not presented")
    val containerName = container.name ?: error("Container name is not presented")

    // Debug the selected container with a busybox image and no custom command.
    val parametersValues = KubectlDebugParameters(apiModel.namespace, podName, containerName, BUSYBOX_IMAGE_NAME, "")

    val result = withBackgroundProgress(
      apiModel.project,
      KubernetesBundle.message("KubectlDebugDialog.attaching.to.pod.progress.title"),
      TaskCancellation.cancellable()
    ) {
      runKubectlDebugCommand(parametersValues, apiModel)
    }
    // Only failures go on to the handling below.
    if (result.isSuccess) return

    // Each problem kind builds its own message; only problems before execution are also logged,
    // with the exception attached.
    when (val problem = result.problem) {
      is KubectlDebugCommandExecutionProblem.ProblemBeforeExecution -> {
        val message = KubernetesBundle.message("kubectl.debug.command.invocation.problem") +
                      " " +
                      (problem.exception.message ?: problem.exception.toString())
        logger<KubectlDebugWithBusyboxSingleTargetAction>().info(message, problem.exception)
        showError(message)
      }
      is KubectlDebugCommandExecutionProblem.ProblemDuringExecution -> {
        // The exit code fills the bundle placeholder, and the collected error text is appended
        // after a space.
        val message = KubernetesBundle.message("kubectl.debug.command.failed.with.exit.code.0.errors",
                                               problem.exitCode) + " " + problem.collectedErrorsText
        showError(message)
      }
      KubectlDebugCommandExecutionProblem.InternalError -> {
        val message = KubernetesBundle.message("unexpected.error.happened.text")
        showError(message)
      }
    }
  }

  // Messages dialogs must run on the EDT, so this switches there and suspends until the dialog
  // returns.
  private suspend fun showError(message: String) = withContext(Dispatchers.EDT) {
    Messages.showErrorDialog(message, KubernetesBundle.message("kubectl.debug.error.title"))
  }
}
