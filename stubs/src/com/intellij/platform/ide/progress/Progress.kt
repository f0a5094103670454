// Stand-in for the IDE host API: running suspending work under a (modal or background) progress.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.awt.EventQueue
import java.awt.Toolkit

class TaskCancellation private constructor(val isCancellable: Boolean) {
  companion object {
    @JvmStatic fun cancellable() = TaskCancellation(true)
    @JvmStatic fun nonCancellable() = TaskCancellation(false)
  }
}

private val LOG = Logger.getInstance("#com.intellij.platform.ide.progress")

/**
 * Runs [action] off the EDT and waits for it. On the EDT it keeps pumping events while it waits,
 * so work that hops back to the EDT meanwhile does not deadlock.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  LOG.info("progress: $title")
  if (!EventQueue.isDispatchThread()) return runBlocking(Dispatchers.Default) { action() }
  val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  var result: Result<T>? = null
  @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
  GlobalScope.launch(Dispatchers.Default) {
    result = runCatching { coroutineScope { action() } }
    // Posted as an event, so the exit cannot come before the loop has been entered.
    EventQueue.invokeLater { loop.exit() }
  }
  loop.enter()
  return result!!.getOrThrow()
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellation: TaskCancellation = TaskCancellation.cancellable(),
                                       action: suspend CoroutineScope.() -> T): T {
  LOG.info("background progress: $title")
  return withContext(Dispatchers.Default) { action() }
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean,
                                       action: suspend CoroutineScope.() -> T): T =
  withBackgroundProgress(project, title, if (cancellable) TaskCancellation.cancellable() else TaskCancellation.nonCancellable(), action)
