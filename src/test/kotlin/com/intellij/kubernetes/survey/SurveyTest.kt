/*
 * Checks the debug-in-Kubernetes survey in two ways: the action that shows it and the validation
 * of its dialog, and the activity monitors of the survey store. The monitors run in a coroutine
 * scope on VirtualTime, a dispatcher that queues every task and every delay and runs them only
 * when the test advances its clock. Each monitor scenario builds a fresh store and records events
 * between clock advances, then reads isCanBeShown.
 */
package com.intellij.kubernetes.survey

import com.intellij.kubernetes.ClusterFixture
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import java.util.PriorityQueue
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/** Runs coroutines on the test thread; a delay moves a virtual clock instead of waiting. */
@OptIn(InternalCoroutinesApi::class)
private class VirtualTime : CoroutineDispatcher(), Delay {
  /**
   * Ordered by due time, then by queue order, so tasks due at the same moment run first in, first
   * out.
   */
  private val tasks = PriorityQueue<Triple<Long, Long, Runnable>>(compareBy<Triple<Long, Long, Runnable>> { it.first }.thenBy { it.second })
  private var sequence = 0L
  private var now = 0L

  /**
   * Nothing runs here; a dispatched block waits for the next advanceBy, even one of zero.
   */
  override fun dispatch(context: CoroutineContext, block: Runnable) {
    tasks += Triple(now, sequence++, block)
  }

  override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
    // A delay becomes a task due later, e.g. at now 0 a ten-minute delay is due at 600000.
    tasks += Triple(now + timeMillis, sequence++, Runnable { continuation.resume(Unit) })
  }

  fun advanceBy(millis: Long) {
    val end = now + millis
    // Tasks queued while running are picked up too if they fall due by end; now is set to each
    // task's time first, so delays started inside it count from that moment.
    while (tasks.peek()?.first?.let { it <= end } == true) tasks.poll().let { (time, _, task) -> now = time; task.run() }
    // After the loop the clock stands at end, even when no task was due.
    now = end
  }
}

class SurveyTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  @Test
  fun `the survey asks, and its dialog has six blocks of which the two check-box groups need an answer`() {
    val project = newProject()
    // The text that printed captures under "notification" while the action runs must contain the
    // survey's heading.
    assertTrue(printed("notification") { runAction(project, "Kubernetes.ShowDebugInKubernetesSurvey") }.contains("Debugging in Kubernetes"))

    lateinit var dialog: DebugInKubernetesFeedbackDialog
    // The dialog is built on the event dispatch thread; lateinit lets the lambda assign it.
    SwingUtilities.invokeAndWait { dialog = DebugInKubernetesFeedbackDialog(project, false) }
    assertEquals(6, (dialog.contentPane.getComponent(0) as Container).components.size)
    val refused = printed("dialog") { SwingUtilities.invokeAndWait { dialog.performOKAction() } }
    // Splitting on the message gives one more piece than there are occurrences, so 2 means the
    // message appears twice, once per check-box group.
    assertEquals(2, refused.split("choose at least one").size - 1, refused)
  }

  @Test
  fun `the monitors allow the survey after their rounds of activity`() {
    val minute = 60_000L
    // Each call uses a new clock and store; SupervisorJob keeps one failing monitor coroutine from
    // cancelling the rest.
    fun allowed(events: DebugInKubernetesSurveyStore.(VirtualTime) -> Unit): Boolean {
      val time = VirtualTime()
      return DebugInKubernetesSurveyStore(CoroutineScope(time + SupervisorJob())).apply { events(time) }.isCanBeShown
    }
    // Telepresence disconnected within ten minutes of the connect, or after them.
    assertTrue(allowed { telepresenceWasConnected(); it.advanceBy(5 * minute); telepresenceWasDisconnected(); it.advanceBy(0) })
    // The disconnect comes eleven minutes after the connect, past the ten-minute window.
    assertFalse(allowed { telepresenceWasConnected(); it.advanceBy(11 * minute); telepresenceWasDisconnected(); it.advanceBy(0) })
    // Activity in each of the ten minutes after a connect; a quiet minute ends the watch.
    assertTrue(allowed { telepresenceWasConnected(); it.advanceBy(0); repeat(10) { _ -> runOrDebugWasLaunched(); it.advanceBy(minute) } })
    // With i equal to 4 the fifth minute has no launch, so the watch ends.
    assertFalse(allowed { telepresenceWasConnected(); it.advanceBy(0); repeat(10) { i -> if (i != 4) runOrDebugWasLaunched(); it.advanceBy(minute) } })
    // Kubernetes use in each of three 20-minute rounds after a cluster connected.
    assertTrue(allowed { kubernetesClusterWasConnected(); it.advanceBy(0); repeat(3) { _ -> kubernetesPluginWasUsed(); it.advanceBy(20 * minute) } })
    // The third round, i equal to 2, has no plugin use.
    assertFalse(allowed { kubernetesClusterWasConnected(); it.advanceBy(0); repeat(3) { i -> if (i != 2) kubernetesPluginWasUsed(); it.advanceBy(20 * minute) } })
  }
}
