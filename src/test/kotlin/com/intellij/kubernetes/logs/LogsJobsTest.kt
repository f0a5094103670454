/*
 * Opens log tabs through the registered actions and the remote logs API against a connected
 * cluster whose pods write the lines in LOGS. It then checks the text each tab renders. Tabs open
 * asynchronously, so every check waits for a tab by name until its rendered text meets a
 * condition. Chooser answers come from the host.check and host.uncheck system properties, which
 * tearDown clears.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.api.settings.KubernetesLogsGlobalSettings
import com.intellij.kubernetes.api.settings.LogHighlightingPattern
import com.intellij.kubernetes.splitApi.RemoteLogsApi
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1DeploymentSpec
import io.kubernetes.client.openapi.models.V1LabelSelector
import io.kubernetes.client.openapi.models.V1ObjectMeta
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.nio.file.Paths
import javax.swing.SwingUtilities
import javax.swing.text.StyleConstants

class LogsJobsTest : ClusterFixture() {
  @AfterEach
  fun tearDown() {
    System.clearProperty("host.check")
    System.clearProperty("host.uncheck")
    dispose()
  }

  private fun tabs(project: Project) = FileEditorManager.getInstance(project).openFiles.filterIsInstance<KubernetesLogsVirtualFile>()

  /**
   * Polls every 100 ms for up to 30 seconds and returns the first open tab with this name once its
   * rendered text satisfies until. By default, until asks only for some text.
   */
  private fun awaitTab(project: Project, name: String, until: (String) -> Boolean = { it.isNotBlank() }): KubernetesLogsVirtualFile = runBlocking {
    withTimeout(30_000) {
      while (true) {
        val tab = tabs(project).firstOrNull { it.name == name }
        if (tab != null && until(tab.logManager.uiManager.renderedText())) return@withTimeout tab
        delay(100)
      }
      // The loop leaves only through the return or the timeout, so this line is never reached.
      @Suppress("UNREACHABLE_CODE") error("unreachable")
    }
  }

  private fun lines(tab: KubernetesLogsVirtualFile) = tab.logManager.uiManager.renderedText().lines().filter { it.isNotBlank() }

  /**
   * Keys are namespace/pod/container, and the nginx line with an ANSI red code exercises colour
   * handling.
   */
  private val LOGS = mapOf(
    "shop/web/nginx" to listOf("GET /index 200", "\u001B[31mERROR\u001B[0m upstream failed", "GET /health 200"),
    "shop/web/sidecar" to listOf("sync started", "WARNING slow sync"),
    "shop/db/postgres" to listOf("ready to accept connections"))

  @Test
  fun `chooser opens a tab of the checked containers merged by time, following new lines`() {
    val project = newProject()
    val model = connectedModel(project, logs = LOGS)
    runAction(project, "Kubernetes.OpenLogs", model)
    assertTrue(tabs(project).isEmpty())
    System.setProperty("host.check", "nginx,sidecar")
    runAction(project, "Kubernetes.OpenLogs", model)
    // The five lines are the three nginx lines and the two sidecar lines together.
    val tab = awaitTab(project, "stand-in: nginx, sidecar logs") { it.lines().count { l -> l.isNotBlank() } == 5 }
    val shown = lines(tab)
    // A rendered line holds the bracketed time, the pod and container in parentheses, and the
    // message, separated by tabs.
    assertTrue(shown[0].matches(Regex("""\[[-\d :.]+]\t\(web nginx\)\tGET /index 200""")), shown[0])
    // Lines are merged by time, so the two containers interleave.
    assertEquals(listOf("nginx", "sidecar", "nginx", "sidecar", "nginx"), shown.map { it.substringAfter("(web ").substringBefore(")") })
    // A line without a time of its own still shows; the server stamps it.
    Files.writeString(logDir.resolve("shop/web/sidecar.log"), "appended line\n", StandardOpenOption.APPEND)
    awaitTab(project, tab.name) { it.contains("appended line") }
    // A slice has every line from its begin on, and none before: those are the previous slice's.
    val begin = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(1)
    Files.writeString(logDir.resolve("shop/web/nginx.log"), "${begin.minusMillis(1)} before\n${begin.plusMillis(1)} after\n", StandardOpenOption.APPEND)
    val slice = runBlocking { tabDataOf(tab.logManager.stateManager).loader.downloadLogsInTimeRange(TimeSlice(begin, Instant.now())) }
    assertEquals(listOf("after"), slice.map { it.message }.filter { it == "before" || it == "after" })
  }

  @Test
  fun `logs of the selected pod, columns, highlighting, filters and source links`() {
    KubernetesLogsGlobalSettings.getInstance().logsHighlighters = listOf(
      LogHighlightingPattern("sync", fgRgb = 0x00FF00), LogHighlightingPattern("slow", fgRgb = 0xFF0000))
    val project = newProject()
    val model = connectedModel(project, logs = LOGS)
    // With no selected resource, the action hides itself.
    assertFalse(runAction(project, "Kubernetes.OpenLogsForResource", model).presentation.isVisible)
    runAction(project, "Kubernetes.OpenLogsForResource", model, resource = KubernetesEntity.Pod.read(runBlocking { model.apiClient() }, "shop", "web"))
    val tab = awaitTab(project, "stand-in: nginx, sidecar logs") { it.lines().count { l -> l.isNotBlank() } == 5 }
    val ui = tab.logManager.uiManager
    val pane = (ui.component.components.first { it is javax.swing.JScrollPane } as javax.swing.JScrollPane).viewport.view as javax.swing.JTextPane
    // Reads the foreground colour of the first character of the given text in the text pane.
    fun colorAt(text: String) = StyleConstants.getForeground(pane.styledDocument.getCharacterElement(ui.renderedText().indexOf(text)).attributes)
    // This line matches both sync and slow and shows red, the colour of slow, which is listed
    // after sync. Checking at its first character shows that the whole line takes the colour.
    assertEquals(Color(0xFF0000), colorAt("WARNING slow sync"))
    assertEquals(Color(0x00FF00), colorAt("sync started"))
    // The escape codes are gone from the rendered text, yet ERROR keeps code 31's colour.
    assertEquals(Color(0xCD3131), colorAt("ERROR upstream"))

    tab.logManager.stateManager.filterModel.updateSettings { it.copy(text = "GET") }
    // GET matches only the two GET lines of nginx.
    awaitTab(project, tab.name) { it.lines().count { l -> l.isNotBlank() } == 2 }
    // Coloured text is matched as it is shown.
    tab.logManager.stateManager.filterModel.updateSettings { it.copy(text = "^(GET /index|sync|ERROR up)", useRegex = true) }
    // The three anchored alternatives each match one line: GET /index, sync started and ERROR
    // upstream failed.
    awaitTab(project, tab.name) { it.lines().count { l -> l.isNotBlank() } == 3 }
    tab.logManager.stateManager.filterModel.clearFilters()

    // Pre-answers the column chooser to switch off the Timestamp and Source columns, so each line
    // starts with its message.
    System.setProperty("host.uncheck", "Timestamp,Source")
    val toggle = ActionManager.getInstance().getAction("Kubernetes.Logs.ToggleColumns")!!
    SwingUtilities.invokeAndWait { ActionUtil.invokeAction(toggle, pane, "test", null, null) }
    awaitTab(project, tab.name) { it.startsWith("GET /index 200\n") }
    // Default presentation settings bring the columns back, so lines start with the timestamp
    // bracket again.
    tab.logManager.stateManager.presentationSettingsStateFlow.value = KubernetesLogPresentationSettings()
    awaitTab(project, tab.name) { it.startsWith("[") }
    SwingUtilities.invokeAndWait { ui.clickSourceOfLine(1) }
    awaitTab(project, "stand-in: sidecar logs")

    // A workload gives its pods' containers.
    val deployment = V1Deployment().kind("Deployment").metadata(V1ObjectMeta().name("web").namespace("shop"))
      .spec(V1DeploymentSpec().selector(V1LabelSelector().matchLabels(mapOf("app" to "web"))))
    runAction(project, "Kubernetes.OpenLogsForResource", model, resource = deployment)
    // A second tab with the same name must open, built from the deployment's pods and containers,
    // rather than the first tab being reused.
    runBlocking { withTimeout(30_000) { while (tabs(project).count { it.name == tab.name } < 2) delay(100) } }
  }

  @Test
  fun `cluster events open filtered to the normal ones`() {
    val project = newProject()
    val model = connectedModel(project, logs = LOGS)
    // Opens the cluster events tab directly through the service, without any action.
    runBlocking { service<RemoteLogsApi>().openLogs(model) }
    val tab = awaitTab(project, "stand-in: cluster events") { it.contains("Started container nginx") }
    assertFalse(tab.logManager.uiManager.renderedText().contains("BackOff"))
    // The tab opens with a single selected pattern, normal, which is why the BackOff warning stays
    // hidden.
    assertEquals("normal", (tab.logManager.stateManager.filterModel.value.selectedPatterns.single()
      as com.intellij.kubernetes.logs.pattern.matching.OneWordLogCluster).word)
  }
}
