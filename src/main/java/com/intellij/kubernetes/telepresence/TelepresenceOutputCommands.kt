/*
 * Maps command texts that telepresence prints to actions and problems. Each ProblemCommandFilter
 * is a console filter that makes its command a link; clicking it runs its action on the project's
 * Telepresence scope on the EDT. Filters marked autoInvoke also name the problem a failed connect
 * reports. PfeFirstProblemCollector is given each event of a connect and keeps one problem.
 * suggestInstallTrafficManager asks for confirmation, then runs `telepresence helm install` or
 * `upgrade` through the shared executor and reports the outcome.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.ProcessFlowEvent
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The commands telepresence asks the user to run; in a console they are links, during a connect they name the problem. */
object TelepresenceOutputCommands {
  private class ProblemCommandFilter(command: String, autoInvoke: Boolean, val problem: TelepresenceProblem?,
                                     private val action: suspend (KubernetesApiModelInterface) -> Unit) : CommandFilter(command, autoInvoke = autoInvoke) {
    override fun invoke(apiModel: KubernetesApiModelInterface) {
      // The action can show dialogs, so it runs on the EDT within the project scope instead of on
      // the console's thread.
      apiModel.project.service<TelepresenceCoroutineScopeProvider>().coroutineScope.launch(Dispatchers.EDT) { action(apiModel) }
    }
  }

  /**
   * The order matters: firstOrNull picks the first filter whose command occurs in a line.
   */
  private val problemFilters = listOf(
    ProblemCommandFilter("telepresence helm install", true, TelepresenceProblem.TrafficManagerNotInstalled) { suggestInstallTrafficManager(it, updating = false) },
    ProblemCommandFilter("telepresence helm upgrade", true, TelepresenceProblem.TrafficManagerOutdated) { suggestInstallTrafficManager(it, updating = true) },
    // Printed when the daemons' versions do not match; only a link.
    ProblemCommandFilter("telepresence quit -s", false, null) { it.telepresenceModel.scheduleQuit("-s") })

  /**
   * Callers see only the CommandFilter side; the problem and the action stay private.
   */
  val filters: List<CommandFilter> = problemFilters

  /** Keeps the problem of a connect's output: a command to run wins over an error line printed before it. */
  class PfeFirstProblemCollector(private val apiModel: KubernetesApiModelInterface) : suspend (ProcessFlowEvent) -> Unit {
    var firstProblemReason: TelepresenceProblem? = null
      private set

    override suspend fun invoke(event: ProcessFlowEvent) {
      val line = (event as? ProcessFlowEvent.OnProcessOutput)?.processEvent?.text ?: return
      // Only autoInvoke filters are considered, so a `quit -s` line never sets a problem.
      val specific = problemFilters.firstOrNull { it.autoInvoke && line.contains(it.commandOccurence) }?.problem
      // Example: the stderr line "telepresence connect: error: x" first sets
      // ErrorPrintedToConsoleOutput. A later line containing "telepresence helm install" replaces
      // it with TrafficManagerNotInstalled. A further "helm upgrade" line changes nothing, because
      // the kept reason is no longer a generic error.
      if (specific != null && firstProblemReason.let { it == null || it is TelepresenceProblem.ErrorPrintedToConsoleOutput }) {
        firstProblemReason = specific
      }
      else if (firstProblemReason == null && event is ProcessFlowEvent.OnProcessOutput.OnStdError && ERROR.containsMatchIn(line)) {
        // The context name is put in front of the line so the message says which cluster failed.
        firstProblemReason = TelepresenceProblem.ErrorPrintedToConsoleOutput("${apiModel.currentContext}: $line")
      }
    }
  }

  /**
   * The pattern is anchored at the line start and needs "telepresence", any text, then ": error:
   * ".
   */
  private val ERROR = Regex("""^telepresence .*: error: """)
}

/** Makes the commands in console output links. */
class TelepresenceConsoleFilterProvider : ConsoleFilterProvider {
  override fun getDefaultFilters(project: Project): Array<Filter> = TelepresenceOutputCommands.filters.toTypedArray()
}

/** Asks, then installs (or upgrades) the traffic manager in the model's cluster with `telepresence helm`. */
suspend fun suggestInstallTrafficManager(apiModel: KubernetesApiModelInterface, updating: Boolean) {
  val project = apiModel.project
  val verb = if (updating) "upgrade" else "install"
  // The verb selects the bundle keys for both the title and the question.
  val title = message("dialog.Telepresence.traffic.manager.$verb")
  val agreed = withContext(Dispatchers.EDT) {
    MessageDialogBuilder.okCancel(title, message("dialog.Telepresence.traffic.manager.$verb.suggest", apiModel.currentContext)).ask(project)
  }
  // Cancelling ends here, before the usage event is logged or anything is run.
  if (!agreed) return
  KubernetesUsageTriggerCollector.TELEPRESENCE_ACTION_TRIGGERED_EVENT.log(project, "telepresence-install-traffic-manager")
  // The helm call goes through the shared executor, so it waits for any other telepresence call of
  // the project.
  val (exitCode, output) = withBackgroundProgress(project, title) {
    project.service<TelepresenceSharedExecutor>().run("helm", verb, "--context", apiModel.currentContext, console = apiModel)
  }
  val notifications = KubernetesNotificationManager.getInstance(project)
  // On success, availability is re-read without the cache; otherwise the trimmed output becomes
  // the error balloon.
  if (exitCode == 0) {
    notifications.reportInfo(message("dialog.Telepresence.traffic.manager.done", apiModel.currentContext), title)
    apiModel.telepresenceModel.updateAvailability()
  }
  else notifications.reportError(output.trim(), title)
}
