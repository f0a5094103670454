/*
 * Opens the Kubernetes settings page for a project and checks three things. First, its group
 * titles appear in order. Second, the kubectl and Helm test buttons work, including installing
 * Helm from a local file. Third, Apply stores table rows and the Helm path in the global and
 * project settings, and Reset loads them back. Components are found by a depth-first walk of the
 * Swing tree, so each list follows page order, and buttons, fields and tables are picked by
 * position.
 */
package com.intellij.kubernetes.view

import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.KubernetesApiSettings.ContextCustomProxyParameter
import com.intellij.kubernetes.api.settings.KubernetesLogsGlobalSettings
import com.intellij.kubernetes.debug.recents.KubectlDebugRecentParametersTemplate
import com.intellij.kubernetes.debug.recents.KubernetesRecentDebugsParametersService
import com.intellij.kubernetes.view.ui.settings.KubernetesLogsSettingsPanel
import com.intellij.kubernetes.view.ui.settings.KubernetesTestButtonComponent
import com.intellij.kubernetes.view.ui.settings.KubernetesViewConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.table.TableView
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.nio.file.Paths
import javax.swing.SwingUtilities
import javax.swing.border.TitledBorder
import javax.swing.JComponent

class SettingsPageTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  /**
   * A pre-order walk: the component itself, then each child's subtree in turn. This is why the
   * lists below follow the page layout.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.tree() })

  private inline fun <reified T> Component.all(): List<T> = tree().filterIsInstance<T>()

  /**
   * Presses test on the event thread, then polls every 100 ms for up to 30 s while the result text
   * still ends in "...", which is taken to mean the check is still running.
   */
  private fun KubernetesTestButtonComponent.await(): String = runBlocking {
    SwingUtilities.invokeAndWait { test() }
    withTimeout(30_000) {
      while (resultText.endsWith("...")) delay(100)
      resultText
    }
  }

  @Test
  fun `the page shows its groups, tests and installs tools, and keeps what Apply stores`() {
    val helm = Paths.get("stubs/bin/helm").toAbsolutePath().toString()
    // Both Linux download links point at the stub helm script as a file URL, so Install Helm
    // fetches it from disk.
    System.setProperty("kubernetes.helm.download.link.for.linux.arm64", "file://$helm")
    System.setProperty("kubernetes.helm.download.link.for.linux.amd64", "file://$helm")
    // Empties the debug recents list through a throwaway project before the page under test is
    // opened.
    KubernetesRecentDebugsParametersService.getInstance(newProject()).rewriteTemplatesList(emptyList())
    val project = newProject()
    val page = ShowSettingsUtil.getInstance().open(project, KubernetesViewConfigurable(project))
    val titles = page.component.all<JComponent>().mapNotNull { (it.border as? TitledBorder)?.title }
    assertEquals(listOf("Tools", "Kubeconfig", "Pod Shell", "Logs", "Namespaces", "kubectl proxy", "Debug with Ephemeral Container"), titles)
    // Destructuring takes the first two test buttons in page order, kubectl's and then Helm's. The
    // next line likewise takes the second path field as Helm's.
    val (kubectlTest, helmTest) = page.component.all<KubernetesTestButtonComponent>()
    val (_, helmPath) = page.component.all<TextFieldWithBrowseButton>()
    assertTrue(kubectlTest.await().startsWith("kubectl version v1."), kubectlTest.resultText)
    // A path with no helm behind it must give the not-found message.
    SwingUtilities.invokeAndWait { helmPath.text = "/no/such/helm" }
    assertEquals("Helm was not found or did not answer", helmTest.await())
    SwingUtilities.invokeAndWait { helmTest.all<javax.swing.JButton>().first { it.text == "Install Helm" }.doClick() }
    // The install runs in the background, so the result text is polled until it reports a version.
    // The stub's version, 3.15.2, is then expected.
    runBlocking { withTimeout(30_000) { while (!helmTest.resultText.startsWith("Helm version")) delay(100) } }
    assertEquals("Helm version 3.15.2", helmTest.resultText)
    // After installing, the Helm field must hold a path ending in tools/helm.
    assertTrue(helmPath.text!!.endsWith("tools/helm"), helmPath.text)

    val logs = page.component.all<KubernetesLogsSettingsPanel>().single()
    // In page order: log patterns, proxy parameters, debug recents.
    @Suppress("UNCHECKED_CAST") val proxyTable = page.component.all<TableView<*>>()[1] as TableView<ContextCustomProxyParameter>
    @Suppress("UNCHECKED_CAST") val recentsTable = page.component.all<TableView<*>>()[2] as TableView<KubectlDebugRecentParametersTemplate>
    SwingUtilities.invokeAndWait {
      // Each of the three tables gets one row through its model on the event thread, which must
      // leave the page reporting itself modified.
      logs.all<TableView<com.intellij.kubernetes.api.settings.LogHighlightingPattern>>().single().listTableModel.addRow(
        com.intellij.kubernetes.api.settings.LogHighlightingPattern("timeout", fgRgb = 0x123456))
      proxyTable.listTableModel.addRow(ContextCustomProxyParameter("dev", "--disable-filter"))
      recentsTable.listTableModel.addRow(KubectlDebugRecentParametersTemplate("app", "alpine", ""))
    }
    assertTrue(page.isModified())
    page.apply()
    assertFalse(page.isModified())
    assertEquals(0x123456, KubernetesLogsGlobalSettings.getInstance().logsHighlighters.last { it.pattern == "timeout" }.fgRgb)
    assertEquals(setOf(ContextCustomProxyParameter("dev", "--disable-filter")), KubernetesApiGlobalSettings.getInstance().contextProxyCustomParameters)
    assertEquals(listOf("app"), KubernetesRecentDebugsParametersService.getInstance(project).templates.map { it.target })
    assertEquals(helmPath.text, KubernetesApiGlobalSettings.getInstance().helmPathString)
    // The proxy table is emptied and the recents row removed without applying, so reset must bring
    // back the one stored row of each.
    SwingUtilities.invokeAndWait { proxyTable.listTableModel.items = mutableListOf(); recentsTable.listTableModel.removeRow(0) }
    page.reset()
    assertEquals(1, proxyTable.listTableModel.rowCount)
    assertEquals(1, recentsTable.listTableModel.rowCount)
    page.close()
    // Global settings outlive the test, so the proxy parameters and Helm path are set back by hand
    // after the page closes.
    KubernetesApiGlobalSettings.getInstance().contextProxyCustomParameters = sortedSetOf()
    KubernetesApiGlobalSettings.getInstance().helmPathString = null
  }
}
