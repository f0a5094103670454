/*
 * Tracks whether the `telepresence` CLI is installed and connected to a given Kubernetes context,
 * and runs its commands. TelepresenceSharedExecutor runs every `telepresence` call of a project
 * one at a time behind a single mutex. It collects the process output into a string, can mirror
 * the events to a context's console, and remembers the client version parsed from `telepresence
 * version`. TelepresenceModel uses the executor to find the binary, detect the version and run
 * `status`, then derives an availability and publishes it on the application message bus only when
 * it changed. Quits run on the project-level scope and re-check availability when they finish.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.ProcessFlowEvent
import com.intellij.kubernetes.api.buildProcessFlow
import com.intellij.kubernetes.api.getConsoleLoggerForModel
import com.intellij.kubernetes.api.settings.findOnPath
import com.intellij.kubernetes.api.waitExitCode
import com.intellij.kubernetes.install.BinaryInstaller
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.messages.Topic
import com.intellij.util.text.SemVer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Files
import java.nio.file.Paths

/**
 * UNKNOWN is only the starting value; updateAvailability always replaces it with one of the other
 * three.
 */
enum class TelepresenceAvailability { UNKNOWN, NOT_INSTALLED, NOT_CONNECTED, CONNECTED }

/** Told when the Telepresence availability of a context changes. */
interface TelepresenceAvailabilityListener {
  fun availabilityChanged(oldAvailability: TelepresenceAvailability, newAvailability: TelepresenceAvailability)

  companion object {
    @JvmField
    val TOPIC: Topic<TelepresenceAvailabilityListener> = Topic.create("Telepresence availability", TelepresenceAvailabilityListener::class.java)
  }
}

/** Why Telepresence could not do what was asked. */
sealed interface TelepresenceProblem {
  data object TelepresenceNotInstalled : TelepresenceProblem
  data object TelepresenceOutdated : TelepresenceProblem
  data object TrafficManagerNotInstalled : TelepresenceProblem
  data object TrafficManagerOutdated : TelepresenceProblem
  data object Cancelled : TelepresenceProblem
  data class ErrorPrintedToConsoleOutput(val details: String) : TelepresenceProblem
  data class ErrorWithPrintableMessage(val message: String) : TelepresenceProblem
  data class ErrorWithoutConsoleOutput(val details: String) : TelepresenceProblem
}

/**
 * The private constructor leaves success and failure as the only builders, so a failure always has
 * a null value and a non-null problem, while a success has no problem.
 */
class TelepresenceResult<out T> private constructor(val value: T?, private val problem: TelepresenceProblem?) {
  val isSuccess: Boolean get() = problem == null
  val isFailure: Boolean get() = problem != null

  /** The problem of a failure. */
  val reason: TelepresenceProblem get() = problem ?: throw IllegalStateException("A success has no problem")

  /**
   * Because it is inline, the lambda may return from the caller. It returns this so the call can
   * be chained.
   */
  inline fun onFailure(action: (TelepresenceProblem) -> Unit): TelepresenceResult<T> {
    if (isFailure) action(reason)
    return this
  }

  companion object {
    fun <T> success(value: T): TelepresenceResult<T> = TelepresenceResult(value, null)
    fun <T> failure(problem: TelepresenceProblem): TelepresenceResult<T> = TelepresenceResult(null, problem)
  }
}

/** The Telepresence state of one context. */
interface TelepresenceModelInterface {
  val availability: TelepresenceAvailability
  val shouldShowOperationsActions: Boolean

  /** With [useCached], a result of the last few seconds is kept. */
  suspend fun updateAvailability(useCached: Boolean = false)
  suspend fun refreshInterceptionsList()
  suspend fun navigateToInterceptionsIfNeed()
  fun createConnectionProcessFlow(): Flow<ProcessFlowEvent>
  fun scheduleQuit(vararg flags: String)
}

/** Where the connect job and quits run; they outlive the action that started them. */
@Service(Service.Level.PROJECT)
class TelepresenceCoroutineScopeProvider(val coroutineScope: CoroutineScope)

/** Runs the project's telepresence calls one at a time: one daemon serves the whole machine. */
@Service(Service.Level.PROJECT)
class TelepresenceSharedExecutor(private val project: Project) {
  /**
   * A single mutex per project service means `status` calls from models of different contexts wait
   * for each other instead of overlapping.
   */
  private val mutex = Mutex()

  /** The client version of the last `telepresence version`; null until one succeeded. */
  @Volatile
  var lastDetectedVersion: SemVer? = null
    private set

  /** The binary the plug-in installed, else the one on PATH. */
  fun findBinary(): String? =
    BinaryInstaller.toolsDirectory().resolve("telepresence").takeIf { Files.isExecutable(it) }?.toString()
    ?: findOnPath("telepresence").takeIf { Files.isExecutable(Paths.get(it)) }

  /** Exit code and output of `telepresence [args]`; with [console] its lines go to that context's console. */
  suspend fun run(vararg args: String, console: KubernetesApiModelInterface? = null): Pair<Int, String> = mutex.withLock {
    // Only OnProcessOutput events add text, one line per event. Stderr lines are included as well,
    // since OnStdError is one of these events.
    val output = StringBuilder()
    // When no executable is found, the bare name is passed and resolving it is left to the process
    // launch.
    val exitCode = buildProcessFlow(project, findBinary() ?: "telepresence") { args.forEach { addParameter(it) } }
      .onEach { if (it is ProcessFlowEvent.OnProcessOutput) output.appendLine(it.processEvent.text) }
      .onEach { if (console != null) getConsoleLoggerForModel(console, false)(it) }
      .waitExitCode()
    // This is still inside withLock, so the whole process run, up to its exit code, holds the
    // mutex.
    exitCode to output.toString()
  }

  suspend fun detectVersion() {
    val (exitCode, output) = run("version")
    // Example: output "Client : v2.14.1" gives group "2.14.1" and so SemVer 2.14.1. On a non-zero
    // exit or no match, the earlier version is kept.
    if (exitCode == 0) VERSION.find(output)?.let { lastDetectedVersion = SemVer.parseFromText(it.groupValues[1]) }
  }

  private companion object {
    /**
     * The pattern needs three numeric parts after a literal v, so "v2.14.1-rc" is read as 2.14.1.
     */
    val VERSION = Regex("""Client\s*:\s*v(\d+\.\d+\.\d+)""")
  }
}

/** Telepresence for the context of [apiModel], through the `telepresence` CLI. */
class TelepresenceModel(private val apiModel: KubernetesApiModelInterface) : TelepresenceModelInterface {
  /**
   * The executor is looked up as a project service on every use, so all models of the project
   * share one executor and its mutex.
   */
  private val executor get() = apiModel.project.service<TelepresenceSharedExecutor>()
  /**
   * The field starts at 0, so the first cached call never returns early.
   */
  private var checkedAt = 0L

  @Volatile
  override var availability = TelepresenceAvailability.UNKNOWN
    private set

  /**
   * Both the registry flag and a CONNECTED availability are required.
   */
  override val shouldShowOperationsActions: Boolean get() = isEnabled() && availability == TelepresenceAvailability.CONNECTED

  override suspend fun updateAvailability(useCached: Boolean) {
    // Example: last check at 10_000 ms; a cached call at 13_000 ms sees 3000 < 5000 and returns,
    // while one at 16_000 ms runs again.
    if (useCached && System.currentTimeMillis() - checkedAt < CACHE_MILLIS) return
    val newAvailability = if (executor.findBinary() == null) TelepresenceAvailability.NOT_INSTALLED
    else {
      executor.detectVersion()
      val (exitCode, status) = executor.run("status")
      // A daemon connected to a different context, or a `status` that fails, counts as
      // NOT_CONNECTED.
      val connected = exitCode == 0 && CONNECTED.containsMatchIn(status) && CONTEXT.find(status)?.groupValues?.get(1) == apiModel.currentContext
      if (connected) TelepresenceAvailability.CONNECTED else TelepresenceAvailability.NOT_CONNECTED
    }
    // The timestamp is taken after both CLI calls have finished, so the cache window starts at the
    // end of the check.
    checkedAt = System.currentTimeMillis()
    val oldAvailability = availability
    availability = newAvailability
    if (oldAvailability != newAvailability) {
      // syncPublisher calls the listeners synchronously on this coroutine's thread, and only when
      // the value actually changed.
      ApplicationManager.getApplication().messageBus.syncPublisher(TelepresenceAvailabilityListener.TOPIC).availabilityChanged(oldAvailability, newAvailability)
    }
  }

  // The Kubernetes view that lists the interceptions is not part of this plug-in part.
  override suspend fun refreshInterceptionsList() {}

  override suspend fun navigateToInterceptionsIfNeed() {}

  /**
   * Unlike run, this flow does not take the executor's mutex. The connect is a separate process
   * that the caller collects, and its events are also logged to the model's console.
   */
  override fun createConnectionProcessFlow(): Flow<ProcessFlowEvent> =
    buildProcessFlow(apiModel.project, executor.findBinary() ?: "telepresence") {
      listOf("connect", "--context", apiModel.currentContext).forEach { addParameter(it) }
      // `--namespace` is added only when the model has a namespace for requests.
      apiModel.namespaceForRequest?.let { addParameter("--namespace"); addParameter(it) }
      withProgress = true
    }.onEach(getConsoleLoggerForModel(apiModel, true))

  override fun scheduleQuit(vararg flags: String) {
    // The quit runs on the project-level scope, so it outlives the action that asked for it.
    apiModel.project.service<TelepresenceCoroutineScopeProvider>().coroutineScope.launch {
      executor.run("quit", *flags, console = apiModel)
      // No cache is used here, so `status` is read again right after the quit.
      updateAvailability()
    }
  }

  companion object {
    /**
     * The cache window is five seconds.
     */
    private const val CACHE_MILLIS = 5_000
    private val CONNECTED = Regex("""Status\s*:\s*Connected""")
    private val CONTEXT = Regex("""Kubernetes context\s*:\s*(\S+)""")

    @JvmField
    val MINIMAL_REQUIRED_VERSION: SemVer = SemVer(2, 14, 0)

    /**
     * The registry flag is read again on every call.
     */
    fun isEnabled(): Boolean = Registry.`is`("kubernetes.telepresence.enabled")
  }
}
