/*
 * Runs the Telepresence connect process as a suspending function that returns its exit code paired
 * with the first problem found in its output. Each event of the connection flow goes first to the
 * browser-login handler and then to the problem collector. The scope passed to invoke is not used.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.waitExitCode
import com.intellij.kubernetes.telepresence.login.LoginViaBrowserHandler
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onEach

internal class TelepresenceConnectActionExecuteCliTelepresenceConnectClosure2x1(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val apiModel: KubernetesApiModelInterface,
  private val telepresenceModel: TelepresenceModelInterface
) : suspend (CoroutineScope) -> Pair<Int, TelepresenceProblem?> {
  override suspend fun invoke(scope: CoroutineScope): Pair<Int, TelepresenceProblem?> {
    // The login handler cancels the captured outer scope, not the receiver scope.
    val loginHandler = LoginViaBrowserHandler(project, coroutineScope) { coroutineScope.cancel() }
    val problemCollector = TelepresenceOutputCommands.PfeFirstProblemCollector(apiModel)
    val flow = telepresenceModel.createConnectionProcessFlow()
      .onEach(loginHandler::handleEvent)
      .onEach(problemCollector)
    // Flows are cold, so the onEach observers run only while this call consumes the flow; the
    // problem reason is therefore read after it returns.
    val exitCode = flow.waitExitCode()
    return exitCode to problemCollector.firstProblemReason
  }
}
