/*
 * Runs the kubectl debug command for fixed parameters as an IDE action and reports failures to the
 * user. actionPerformed launches a coroutine in the API model's scope, which runs
 * runKubectlDebugCommand under a cancellable background progress and then maps the result's
 * problem to an error dialog shown on the EDT. Success shows no message. The action is enabled and
 * visible only while isKubectlDebugSupportEnabled returns true.
 */
package com.intellij.kubernetes.debug

import com.intellij.openapi.ui.Messages
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.InternalError
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemBeforeExecution
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemDuringExecution
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Action that runs `kubectl debug` with the given parameters.
 */
class KubectlDebugWithSpecifiedParamsAction(
  val apiModel: KubernetesApiModelInterface,
  val debugParameters: KubectlDebugParameters,
  actionTitle: String
) : DumbAwareAction() {
  init {
    // The menu text comes from the constructor argument, so each instance can carry its own title.
    templatePresentation.text = actionTitle
  }

  /**
   * With BGT, update is called off the UI thread, so the check in update must not require the EDT.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isKubectlDebugSupportEnabled()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Passing the current modality into the coroutine lets the later EDT switch for the error
    // dialog run under the modality of the invoking UI.
    apiModel.coroutineScope.launch(ModalityState.current().asContextElement()) {
      doKubectlDebugWithBusybox(apiModel, debugParameters)
    }
  }

  private suspend fun doKubectlDebugWithBusybox(apiModel: KubernetesApiModelInterface,
                                                debugParameters: KubectlDebugParameters) {
    // The command runs under a cancellable progress titled for attaching to a pod, and its result
    // is awaited here before any reporting.
    val commandResult = withBackgroundProgress(apiModel.project,
                                               KubernetesBundle.message("KubectlDebugDialog.attaching.to.pod.progress.title"),
                                               TaskCancellation.cancellable()) {
      runKubectlDebugCommand(debugParameters, apiModel)
    }

    if (commandResult.isSuccess) {
      // nothing to report on success
    }
    else {
      // having `when` below for ensuring that all problem sub-classes have been handled
      when (val problem = commandResult.problem) {
        is ProblemBeforeExecution -> {
          val message = KubernetesBundle.message("kubectl.debug.command.invocation.problem")
          // Falls back to toString when the exception has no message, so the dialog never shows
          // only the prefix.
          val outputErrorText = problem.exception.message ?: problem.exception.toString()
          val text = "$message $outputErrorText"
          // Only this branch logs, at info level with the exception attached; the other branches
          // only show a dialog.
          logger<KubectlDebugWithSpecifiedParamsAction>().info(text, problem.exception)
          showError(text)
        }
        is ProblemDuringExecution -> {
          val message = KubernetesBundle.message("kubectl.debug.command.failed.with.exit.code.0.errors", problem.exitCode)
          // The collected error output follows the localized exit-code message, joined by a single
          // space.
          val text = "$message ${problem.collectedErrorsText}"
          showError(text)
        }
        InternalError -> {
          showError(KubernetesBundle.message("unexpected.error.happened.text"))
        }
      }
    }
  }

  private suspend fun showError(message: String) {
    // The dialog must be shown on the EDT, while this code runs in the model's coroutine context.
    withContext(Dispatchers.EDT) {
      Messages.showErrorDialog(message, KubernetesBundle.message("kubectl.debug.error.title"))
    }
  }
}
