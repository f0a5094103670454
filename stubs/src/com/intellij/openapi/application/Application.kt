// Stand-in for the IDE host API: the application container, the EDT and modality.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import java.awt.EventQueue
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application internal constructor() : ComponentManager("application") {
  override val stateDirectory: Path =
    Paths.get(System.getenv("K8S_HOST_HOME") ?: (System.getProperty("user.home") + "/.k8s-host"))

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * Ignores state; the host holds the runnable back until that modality is current.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
}

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic
  @Synchronized
  fun getApplication(): Application = application ?: Application().also {
    application = it
    // Application-level state is written when the program ends.
    Runtime.getRuntime().addShutdownHook(Thread { it.saveSettings() })
  }

  /** Ends the application: disposes it and everything registered under it. */
  @JvmStatic
  @Synchronized
  fun disposeApplication() {
    application?.let { Disposer.dispose(it) }
    application = null
  }
}

/** The stand-in runs one modality; the state only travels with coroutines. */
class ModalityState private constructor(private val name: String) {
  fun asContextElement(): CoroutineContext = EmptyCoroutineContext
  override fun toString() = name

  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    @JvmStatic fun current() = NON_MODAL
    @JvmStatic fun any() = NON_MODAL
  }
}

/** The import form of [ModalityState.asContextElement]. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: kotlinx.coroutines.CoroutineDispatcher get() = Dispatchers.Swing

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

/** Reading the code model needs no lock here. */
suspend fun <T> readAction(action: () -> T): T = action()
