// Stand-in for the IDE host API: running suspending work under a (modal or background) progress.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.atomic.AtomicInteger

class TaskCancellation private constructor() {
  companion object {
    @JvmStatic fun cancellable() = TaskCancellation()
  }
}

private val LOG = Logger.getInstance("#com.intellij.platform.ide.progress")

/** Modal progresses running now; the start waits for them as for dialogs. */
val runningModalProgresses = AtomicInteger()

/**
 * Runs [action] off the EDT and waits for it. On the EDT it keeps pumping events while it waits,
 * so work that hops back to the EDT meanwhile does not deadlock.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  LOG.info("progress: $title")
  runningModalProgresses.incrementAndGet()
  try {
    if (!EventQueue.isDispatchThread()) return runBlocking(Dispatchers.Default) { action() }
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    val work = GlobalScope.async(Dispatchers.Default) { action() }
    // With no window open AWT stops a loop that idles for a second, so it is entered again until the work is done.
    while (!work.isCompleted) {
      val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
      // Posted as an event, so the exit cannot come before the loop has been entered.
      work.invokeOnCompletion { EventQueue.invokeLater { loop.exit() } }
      loop.enter()
    }
    return runBlocking { work.await() }
  }
  finally {
    runningModalProgresses.decrementAndGet()
  }
}

/**
 * The cancellation argument is ignored and nothing is shown, unlike the host, which shows a
 * background progress the user can cancel.
 */
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellation: TaskCancellation = TaskCancellation.cancellable(),
                                       action: suspend CoroutineScope.() -> T): T {
  LOG.info("background progress: $title")
  return withContext(Dispatchers.Default) { action() }
}
