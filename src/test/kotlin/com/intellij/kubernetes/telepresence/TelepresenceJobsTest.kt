/*
 * Drives the telepresence actions against a script copied into the tools directory. The script
 * keeps its state as files in the directory named by TELEPRESENCE_STANDIN_STATE. The tests act on
 * a connected model and then poll those files or the model's availability until the background
 * work shows its effect. One test covers connect and quit across namespaces, one covers installing
 * and upgrading the tool, and one covers installing the traffic manager from the prompt and from a
 * console link. The last feeds output lines to the problem collector and checks the console
 * filter's highlight offsets.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.ide.DataManager
import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.ProcessFlowEvent.OnProcessOutput.OnStdError
import com.intellij.kubernetes.api.ProcessFlowEvent.OnProcessOutput.OnStdOut
import com.intellij.kubernetes.install.BinaryInstaller
import com.intellij.kubernetes.telepresence.TelepresenceAvailability.CONNECTED
import com.intellij.kubernetes.telepresence.TelepresenceAvailability.NOT_CONNECTED
import com.intellij.kubernetes.telepresence.TelepresenceProblem.ErrorPrintedToConsoleOutput
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import javax.swing.SwingUtilities

/** Against the telepresence stand-in, whose state is in $TELEPRESENCE_STANDIN_STATE. */
class TelepresenceJobsTest : ClusterFixture() {
  /**
   * Paths.get throws if the variable is unset, so every test needs it in the environment.
   */
  private val state = Paths.get(System.getenv("TELEPRESENCE_STANDIN_STATE"))
  /**
   * The existence of this file marks the traffic manager as installed.
   */
  private val trafficManager = state.resolve("traffic-manager-stand-in")
  private val tool = BinaryInstaller.toolsDirectory().resolve("telepresence")
  private val connect = "Telepresence.ConnectInterception"

  @BeforeEach
  fun clean() {
    // Before each test the state is emptied and the tool removed, so a test has telepresence only
    // if it calls installStandIn.
    state.toFile().deleteRecursively()
    Files.createDirectories(state)
    Files.deleteIfExists(tool)
  }

  @AfterEach
  fun tearDown() = dispose()

  private fun installStandIn() {
    Files.createDirectories(tool.parent)
    // Replaces any tool already present with the script from stubs/bin.
    Files.copy(Paths.get("stubs/bin/telepresence"), tool, StandardCopyOption.REPLACE_EXISTING)
  }

  /**
   * Polls every 100 ms and throws IllegalStateException with "timed out" once 30 seconds have
   * passed without the condition holding.
   */
  private fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(100)
    }
  }

  /**
   * The trimmed contents of the "connected" file, context then namespace, or null while no
   * connection exists.
   */
  private fun connection() = state.resolve("connected").takeIf { Files.exists(it) }?.let { Files.readString(it).trim() }

  @Test
  fun `connect in the namespace chosen from all, quit, connect in the selected one`() {
    installStandIn()
    Files.createFile(trafficManager)
    val project = newProject()
    val model = connectedModel(project, namespace = null)
    // A null namespace means all namespaces, so the connect has to pick one; the assertion below
    // expects default.
    runBlocking { model.scheduleSetNamespace(null).join() }
    runAction(project, connect, model)
    await { model.telepresenceModel.availability == CONNECTED }
    assertEquals("stand-in default", connection())

    // Quit is enabled while connected; once disconnected it is not even visible.
    assertTrue(runAction(project, "Telepresence.Quit", model).presentation.isEnabledAndVisible)
    await { model.telepresenceModel.availability == NOT_CONNECTED }
    assertNull(connection())
    assertFalse(runAction(project, "Telepresence.Quit", model).presentation.isVisible)

    runBlocking { model.scheduleSetNamespace("shop").join() }
    runAction(project, connect, model)
    await { model.telepresenceModel.availability == CONNECTED }
    assertEquals("stand-in shop", connection())
  }

  @Test
  fun `a missing telepresence is installed, an old one gets the upgrade offered`() {
    Files.createFile(trafficManager)
    val project = newProject()
    val model = connectedModel(project)
    assertTrue(printed("message") { runAction(project, connect, model) }.startsWith("message 'Telepresence is not installed'"))
    // The install started from the message is finished when the tool exists and is executable; a
    // second connect then succeeds.
    await { Files.isExecutable(tool) }
    runAction(project, connect, model)
    await { model.telepresenceModel.availability == CONNECTED }

    // A short script that reports an old client version makes the next connect offer an upgrade.
    Files.writeString(tool, "#!/bin/sh\necho 'OSS Client : v2.5.0'\n")
    assertTrue(printed("message") { runAction(project, connect, model) }.startsWith("message 'Telepresence is outdated'"))
    // Accepted: the stand-in is installed again.
    await { Files.size(tool) > 100 }
  }

  @Test
  fun `a missing traffic manager is installed from the prompt and from the console link`() {
    installStandIn()
    val project = newProject()
    val model = connectedModel(project)
    runAction(project, connect, model)
    // Connecting without the traffic manager installs it from the prompt.
    await { Files.exists(trafficManager) }

    Files.delete(trafficManager)
    // The most recent console link with this text, each entry pairing the text with its hyperlink.
    val link = ConsoleViewImpl.links.last { it.first == "telepresence helm install" }
    // The link's navigation reads the focused data context, so it must carry the project and
    // model.
    DataManager.getInstance().focusedDataContext = dataContext(project, model)
    SwingUtilities.invokeAndWait { link.second.navigate(project) }
    await { Files.exists(trafficManager) }
  }

  @Test
  fun `the problem of a connect's output, and where a command's link is`() {
    val model = connectedModel(newProject())
    // Each pair is a line, sent as standard error when true and as standard output otherwise; the
    // collector's firstProblemReason is returned.
    fun problem(vararg lines: Pair<Boolean, String>) = TelepresenceOutputCommands.PfeFirstProblemCollector(model).apply {
      runBlocking { lines.forEach { (error, text) -> invoke(if (error) OnStdError(ProcessEvent(text)) else OnStdOut(ProcessEvent(text))) } }
    }.firstProblemReason
    val error = "telepresence connect: error: connection refused"
    // With only the quit advice, the error line itself becomes the problem, with the prefix shown
    // added to its text.
    assertEquals(ErrorPrintedToConsoleOutput("stand-in: $error"), problem(true to error, false to "please run 'telepresence quit -s'"))
    assertEquals(TelepresenceProblem.TrafficManagerOutdated, problem(true to error, false to "please run 'telepresence helm upgrade'"))
    // The install advice wins even though it arrives before the error line.
    assertEquals(TelepresenceProblem.TrafficManagerNotInstalled, problem(false to "please run 'telepresence helm install'", true to error))
    // Output with no error line gives no problem.
    assertNull(problem(false to "Connected to context stand-in"))

    // The line of 44 characters ends at 100: the command is at 17..42 in it.
    val result = TelepresenceOutputCommands.filters.first().applyFilter("then please run 'telepresence helm install'\n", 100)!!
    assertEquals(listOf(73, 98), listOf(result.highlightStartOffset, result.highlightEndOffset))
  }
}
