/*
 * Runs `kubectl debug` against a pod, or renders the same command as printable text. Both paths
 * build their arguments through fillKubectlDebugParameters, so the executed command and the
 * displayed command share one argument order. runKubectlDebugCommand sends every process event to
 * the cluster console logger, collects stderr text, and waits for the exit code on the IO
 * dispatcher. It then maps the outcome to a success or a typed failure. A zero exit code also
 * stores the parameters as the newest recent debug template.
 */
package com.intellij.kubernetes.debug

import com.intellij.execution.ExecutionException
import com.intellij.kubernetes.api.FlowProcessBuilder
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.ProcessFlowEvent
import com.intellij.kubernetes.api.buildProcessFlow
import com.intellij.kubernetes.api.getConsoleLoggerForModel
import com.intellij.kubernetes.api.toPrintableCommandLine
import com.intellij.kubernetes.api.waitExitCode
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.InternalError
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemBeforeExecution
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemDuringExecution
import com.intellij.kubernetes.debug.recents.KubernetesRecentDebugsParametersService
import com.intellij.kubernetes.wsl.WslOrNativePath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance("#com.intellij.kubernetes.debug.KubernetesKubectlDebugUtilsKt")

const val KUBECTL_CLI = "kubectl"
const val BUSYBOX_IMAGE_NAME = "busybox"

suspend fun runKubectlDebugCommand(parametersValues: KubectlDebugParameters,
                                   apiModel: KubernetesApiModelInterface): KubectlDebugCommandExecutionResult {
  val errorsText = StringBuilder()
  val exitCode: Int
  try {
    // Runs on the IO dispatcher. errorsText is filled inside this block and read only after
    // withContext returns.
    exitCode = withContext(Dispatchers.IO) {
      val clusterConsoleLogger = getConsoleLoggerForModel(apiModel, false)
      val project = apiModel.project
      val processFlow = buildProcessFlow(project, KUBECTL_CLI) {
        fillKubectlDebugParameters(this, parametersValues)
        withProgress = true
      }
        .onEach { clusterConsoleLogger(it) }
        .onEach { event ->
          when (event) {
            is ProcessFlowEvent.OnProcessOutput.OnStdError -> {
              // Each stderr chunk becomes its own line in the failure text; chunks "a" and "b"
              // give "a\nb\n".
              errorsText.append(event.processEvent.text)
                .append('\n')
            }

            else -> Unit
          }
        }
      processFlow.waitExitCode()
    }
  }
  catch (e: CancellationException) {
    // Rethrown before the general Exception catch, which would otherwise turn coroutine
    // cancellation into InternalError.
    throw e
  }
  catch (e: ExecutionException) {
    // ExecutionException becomes ProblemBeforeExecution carrying the exception; any other
    // exception is logged and reported as InternalError.
    return KubectlDebugCommandExecutionResult.failure(ProblemBeforeExecution(e))
  }
  catch (e: Exception) {
    LOG.error(e)
    return KubectlDebugCommandExecutionResult.failure(InternalError)
  }

  try {
    // Only exit code 0 is a success and is saved to recents; any other code, such as 1, yields
    // ProblemDuringExecution with that code and the collected stderr.
    return if (exitCode == 0) {
      saveToRecents(parametersValues, apiModel.project)
      KubectlDebugCommandExecutionResult.success()
    }
    else {
      KubectlDebugCommandExecutionResult.failure(ProblemDuringExecution(exitCode, errorsText.toString()))
    }
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: ExecutionException) {
    return KubectlDebugCommandExecutionResult.failure(ProblemBeforeExecution(e))
  }
  catch (e: Exception) {
    LOG.error(e)
    return KubectlDebugCommandExecutionResult.failure(InternalError)
  }
}

/**
 * Puts these parameters first in the project's recent debug templates.
 */
private fun saveToRecents(debugParams: KubectlDebugParameters, project: Project) {
  val commandsTemplatesService = KubernetesRecentDebugsParametersService.getInstance(project)
  commandsTemplatesService.rememberTemplateAsFirst(debugParams.toRecent())
}

/**
 * Builds the arguments without starting a process, for display only.
 */
fun getPrintableCliCommand(project: Project, parametersValues: KubectlDebugParameters): String {
  val processBuilder = FlowProcessBuilder(project, WslOrNativePath.create(KUBECTL_CLI))
  fillKubectlDebugParameters(processBuilder, parametersValues)
  return toPrintableCommandLine(processBuilder)
}

/**
 * Adds arguments in a fixed order: debug, pod, --target, target, --image, image, -n, namespace,
 * then the extras; "--profile=general  -it" adds "--profile=general" and "-it".
 */
private fun fillKubectlDebugParameters(builder: FlowProcessBuilder, parametersValues: KubectlDebugParameters) {
  builder.addParameter("debug")
  builder.addParameter(parametersValues.pod)
  builder.addParameter("--target")
  builder.addParameter(parametersValues.target)
  builder.addParameter("--image")
  builder.addParameter(parametersValues.image)
  builder.addParameter("-n")
  builder.addParameter(parametersValues.namespace)
  val optionalParameters = parametersValues.optionalParameters
  if (optionalParameters.isNotBlank()) {
    // extra arguments are space-separated; empty pieces from repeated spaces are skipped
    optionalParameters.split(" ").forEach { param ->
      if (param.isNotBlank()) {
        builder.addParameter(param)
      }
    }
  }
}
