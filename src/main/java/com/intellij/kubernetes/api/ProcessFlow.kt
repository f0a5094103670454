/*
 * Runs external tools such as kubectl and helm as cold flows of start, output-line and exit
 * events. buildProcessFlow resolves the tool and lets the caller fill a FlowProcessBuilder. Each
 * collection of the flow starts a new process, streams stdout and stderr lines as they arrive, and
 * ends with the exit code. waitExitCode and the console logger consume that flow, and
 * KubectlExecutor.getVersion combines them to run kubectl version.
 */
package com.intellij.kubernetes.api

import com.intellij.execution.ExecutionException
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.getDefaultHelmPath
import com.intellij.kubernetes.api.settings.getDefaultKubectlPath
import com.intellij.kubernetes.wsl.WslOrNativePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.IOException

/** What a started process does: it starts, prints lines, ends. */
sealed interface ProcessFlowEvent {
  data class OnProcessStarted(val commandLine: String) : ProcessFlowEvent

  sealed class OnProcessOutput(val processEvent: ProcessEvent) : ProcessFlowEvent {
    class OnStdOut(processEvent: ProcessEvent) : OnProcessOutput(processEvent)
    class OnStdError(processEvent: ProcessEvent) : OnProcessOutput(processEvent)

    /**
     * Prints the class name and the line, e.g. OnStdError(connection refused).
     */
    override fun toString(): String = "${javaClass.simpleName}(${processEvent.text})"
  }

  data class OnProcessTerminated(val exitCode: Int) : ProcessFlowEvent
}

/** The command line of a process the flow will start; it starts nothing itself. */
class FlowProcessBuilder(val project: Project, val executable: WslOrNativePath) {
  /**
   * Holds the arguments in order, without the executable. They are handed to the process as
   * separate items, so no shell quoting is applied.
   */
  val parameters = mutableListOf<String>()

  /** The latest output line is shown as the progress detail while it runs. */
  var withProgress: Boolean = false

  fun addParameter(p: String) {
    parameters += p
  }
}

/** The command as a user would type it. */
fun toPrintableCommandLine(builder: FlowProcessBuilder): String =
  (listOf(builder.executable.path) + builder.parameters).joinToString(" ") { arg ->
    if (arg.isEmpty() || arg.any { it.isWhitespace() || it == '"' || it == '\'' }) "\"" + arg.replace("\"", "\\\"") + "\"" else arg
  }

/**
 * Only the exact names kubectl and helm go through the settings, which fall back to the first
 * executable found on PATH. Any other string, such as a full path, is used unchanged.
 */
private fun resolveTool(executable: String): String = when (executable) {
  "kubectl" -> KubernetesApiGlobalSettings.getInstance().kubectlPathString ?: getDefaultKubectlPath()
  "helm" -> KubernetesApiGlobalSettings.getInstance().helmPathString ?: getDefaultHelmPath()
  else -> executable
}

/** A cold flow that starts the process when collected; cancelling the collector kills the process. */
fun buildProcessFlow(project: Project, executable: String, configure: FlowProcessBuilder.() -> Unit): Flow<ProcessFlowEvent> {
  // The tool is resolved and the builder configured when this function is called, not when the
  // flow is collected. A settings change after this call is therefore not seen by later
  // collections.
  val builder = FlowProcessBuilder(project, WslOrNativePath.create(resolveTool(executable))).apply(configure)
  return channelFlow {
    val process = try {
      // The executable's own command line comes first, then the parameters as separate arguments.
      ProcessBuilder(builder.executable.commandLine + builder.parameters).start()
    }
    catch (e: IOException) {
      // A binary that cannot be started reaches the collector as an ExecutionException rather than
      // an IOException.
      throw ExecutionException(e.message, e)
    }
    // This is sent before the readers start, so it is always the first event.
    send(ProcessFlowEvent.OnProcessStarted(toPrintableCommandLine(builder)))
    // Stdout and stderr are read by two child coroutines so that neither pipe fills up and blocks
    // the process. Their lines interleave in no fixed order.
    val out = launch { process.inputStream.bufferedReader().useLines { for (line in it) send(ProcessFlowEvent.OnProcessOutput.OnStdOut(ProcessEvent(line))) } }
    val err = launch { process.errorStream.bufferedReader().useLines { for (line in it) send(ProcessFlowEvent.OnProcessOutput.OnStdError(ProcessEvent(line))) } }
    try {
      // runInterruptible lets a cancelled collector interrupt the blocking waitFor.
      val exitCode = runInterruptible { process.waitFor() }
      // Joining both readers before sending the exit code makes OnProcessTerminated the last
      // event, after every output line.
      out.join()
      err.join()
      send(ProcessFlowEvent.OnProcessTerminated(exitCode))
    }
    finally {
      // Runs on a normal end, on cancellation and on failure alike.
      process.destroy()
    }
  }.flowOn(Dispatchers.IO)
}

/** Runs the flow to its end and returns the exit code. */
suspend fun Flow<ProcessFlowEvent>.waitExitCode(): Int {
  var exitCode: Int? = null
  // Every event is consumed, and only the exit code of the last OnProcessTerminated is kept.
  collect { if (it is ProcessFlowEvent.OnProcessTerminated) exitCode = it.exitCode }
  // Reached when the flow completes without a termination event.
  return exitCode ?: throw ExecutionException("The process did not end")
}

/** Prints a process's events to the console of the model's context. */
fun getConsoleLoggerForModel(apiModel: KubernetesApiModelInterface, activate: Boolean): suspend (ProcessFlowEvent) -> Unit {
  // Creates one console per call; each event is printed as a single string.
  val console = ConsoleViewImpl(apiModel.project, apiModel.currentContext)
  return { event ->
    console.print(when (event) {
      is ProcessFlowEvent.OnProcessStarted -> "> ${event.commandLine}"
      is ProcessFlowEvent.OnProcessOutput.OnStdOut -> event.processEvent.text
      is ProcessFlowEvent.OnProcessOutput.OnStdError -> "[stderr] ${event.processEvent.text}"
      is ProcessFlowEvent.OnProcessTerminated -> "process finished with exit code ${event.exitCode}"
    })
  }
}

/** Runs kubectl for the project. */
@Service(Service.Level.PROJECT)
class KubectlExecutor(private val project: Project) {
  /** `kubectl version --client -o yaml`; throws with kubectl's error output. */
  suspend fun getVersion(path: WslOrNativePath): String {
    val out = StringBuilder()
    val err = StringBuilder()
    // path.path goes through resolveTool again, so passing exactly kubectl uses the configured
    // path.
    val exitCode = buildProcessFlow(project, path.path) {
      listOf("version", "--client", "-o", "yaml").forEach { addParameter(it) }
    }.onEach { event ->
      when (event) {
        is ProcessFlowEvent.OnProcessOutput.OnStdOut -> out.appendLine(event.processEvent.text)
        is ProcessFlowEvent.OnProcessOutput.OnStdError -> err.appendLine(event.processEvent.text)
        else -> {}
      }
    }.waitExitCode()
    // The error message is kubectl's stderr, trimmed. With exit code 1 and empty stderr, for
    // example, it becomes "exit code 1".
    if (exitCode != 0) throw ExecutionException(err.toString().trim().ifEmpty { "exit code $exitCode" })
    return out.toString()
  }

  companion object {
    /**
     * Suspends until the project-level service is available rather than blocking.
     */
    suspend fun getInstanceAsync(project: Project): KubectlExecutor = project.serviceAsync<KubectlExecutor>()
  }
}
