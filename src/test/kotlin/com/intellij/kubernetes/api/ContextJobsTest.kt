/*
 * Drives the plugin's kubeconfig actions end to end. Most tests start a cluster through the
 * fixture, place or hand over its kubeconfig, run a registered action by id, and then check the
 * provider's contexts, a model's connection state or the project settings. Answers that a dialog
 * would otherwise ask for are supplied first through the host.check and host.chooseFiles system
 * properties, so they must be set before the action runs. The last test calls the proxy command
 * builder directly and restores the global proxy settings it changes.
 */
package com.intellij.kubernetes.api

import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.KubernetesApiSettings.ContextCustomProxyParameter
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import javax.swing.SwingUtilities

/** The add-context jobs, run through their registered actions against the API server stand-in. */
class ContextJobsTest : ClusterFixture() {
  /**
   * System properties are global to the JVM, so a value left by one test would pre-answer the next
   * test's chooser; clearing them keeps each test starting with no answers.
   */
  @AfterEach
  fun tearDown() {
    System.clearProperty("host.check")
    System.clearProperty("host.chooseFiles")
    dispose()
  }

  /**
   * Waits up to 30 seconds for the model to build its API client. runCatching turns a failed
   * connection into a value, so the caller gets the resulting status rather than an exception.
   */
  private fun awaitConnected(model: KubernetesApiModelInterface) = runBlocking {
    withTimeout(30_000) { runCatching { (model as KubernetesApiModel).apiClient() } }
    model.clusterStatus.value
  }

  @Test
  fun `add contexts from the default folder connects and lists pods`() {
    val server = startCluster()
    // The file gets a name other than config, so its context reaches a model only through the
    // AddContext action.
    Files.copy(server.kubeconfig, kubeDir.resolve("stand-in.yaml"))
    val project = newProject()
    System.setProperty("host.check", "stand-in")
    runAction(project, "Kubernetes.AddContext")
    val model = provider(project).apiModels.single()
    assertEquals("stand-in", model.currentContext)
    assertEquals(KubernetesApiModel.Connected, awaitConnected(model))
    // Before a namespace is chosen the pod listing is empty. Passing null selects all namespaces,
    // join waits for that switch, and pods then show as namespace/name across shop and tools.
    assertEquals(emptyList<String>(), podNames(model))
    runBlocking { model.scheduleSetNamespace(null).join() }
    assertEquals(listOf("shop/db", "shop/web", "tools/toolbox"), podNames(model))
  }

  @Test
  fun `attach contexts from a chosen file, and nothing on a cancelled chooser`() {
    val server = startCluster("attached")
    val project = newProject()
    // With no host.chooseFiles answer the chooser counts as cancelled, so this first run must add
    // no model.
    runAction(project, "Kubernetes.AttachContext")
    assertTrue(provider(project).apiModels.isEmpty())
    System.setProperty("host.chooseFiles", server.kubeconfig.toString())
    runAction(project, "Kubernetes.AttachContext")
    assertEquals(listOf("attached"), provider(project).configuredContexts.map { it.name })
  }

  // On the EDT: AWT's X11 clipboard set up from another thread can deadlock with a window being shown.
  private fun copy(text: String) = SwingUtilities.invokeAndWait { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }

  @Test
  fun `pasted kubeconfig is saved and added, other text is refused`() {
    val server = startCluster("pasted")
    val project = newProject()
    // "just: text" parses as YAML but is no kubeconfig, so pasting it must add nothing.
    copy("just: text")
    runAction(project, "Kubernetes.PasteContextContent")
    assertTrue(provider(project).configuredContexts.isEmpty())
    copy(Files.readString(server.kubeconfig))
    runAction(project, "Kubernetes.PasteContextContent")
    val context = provider(project).configuredContexts.single()
    assertEquals("pasted", context.name)
    // The pasted text is saved to a file whose bytes must equal the clipboard text exactly.
    assertEquals(Files.readString(server.kubeconfig), String(context.kubeConfigFile!!.contentsToByteArray()))
  }

  @Test
  fun `set current context stores it and clears it`() {
    val server = startCluster()
    Files.copy(server.kubeconfig, kubeDir.resolve("config"))
    val project = newProject()
    refresh(project)
    val model = provider(project).apiModels.single()
    // selected = true stores the context name in the project settings and selected = false resets
    // it to null; the model's flag follows both times.
    runAction(project, "Kubernetes.SetCurrentContext", model, selected = true)
    assertEquals("stand-in", KubernetesProjectSettings.getInstance(project).state.name)
    assertTrue(model.isSelectedAsCurrentCluster)
    runAction(project, "Kubernetes.SetCurrentContext", model, selected = false)
    assertEquals(null, KubernetesProjectSettings.getInstance(project).state.name)
    assertTrue(!model.isSelectedAsCurrentCluster)
  }

  @Test
  fun `open kubeconfig opens the context's file`() {
    val server = startCluster()
    Files.copy(server.kubeconfig, kubeDir.resolve("config"))
    val project = newProject()
    refresh(project)
    val model = provider(project).apiModels.single()
    runAction(project, "Kubernetes.OpenKubeConfig", model)
    val file = model.currentContextObject.kubeConfigFile!!
    // Opening happens asynchronously, so the test polls every 50 ms for up to 10 seconds until an
    // editor shows the context's file.
    runBlocking { withTimeout(10_000) { while (!FileEditorManager.getInstance(project).isFileOpen(file)) kotlinx.coroutines.delay(50) } }
  }

  @Test
  fun `watched kubeconfig offers a new context without any action`() {
    val server = startCluster()
    val config = kubeDir.resolve("config")
    Files.copy(server.kubeconfig, config)
    val project = newProject()
    // The watcher's startup activity runs before the file is edited, and the edit is then expected
    // to surface with no action run.
    com.intellij.kubernetes.model.KubeConfigWatcher.StartupActivity().let { runBlocking { it.execute(project) } }
    refresh(project)
    Thread.sleep(500)
    // Inserts a context named second right after the contexts key, reusing the existing cluster
    // and user so the file stays a valid kubeconfig.
    Files.writeString(config, Files.readString(config).replace("contexts:", "contexts:\n- name: second\n  context: {cluster: stand-in, user: stand-in}"))
    runBlocking {
      // Completes as soon as the state flow emits a state listing second; if none arrives within
      // 15 seconds the timeout fails the test.
      withTimeout(15_000) { provider(project).kubeconfigFilesStateFlow.first { s -> s.availableContexts.any { it.name == "second" } } }
    }
  }

  @Test
  fun `kubectl proxy gets the context's custom parameters and the server path flag`() {
    val context = Context("dev", "file:///k/config")
    KubernetesApiGlobalSettings.getInstance().contextProxyCustomParameters =
      sortedSetOf(ContextCustomProxyParameter("dev", "--reject-paths=^/x --disable-filter"), ContextCustomProxyParameter("prod", "--other"))
    try {
      // Custom parameters are found by context name and split on whitespace. The append flag comes
      // last because it is requested and the server URL has the path /k8s/clusters/c1.
      assertEquals(listOf("kubectl", "proxy", "--port=0", "--context", "dev", "--kubeconfig", "/k/config",
                          "--reject-paths=^/x", "--disable-filter", "--append-server-path"),
                   KubernetesApiModel.proxyCommandLine("kubectl", context, "/k/config", "https://host:6443/k8s/clusters/c1", true))
      // The URL has the path /k8s but the flag is not requested, so only prod's own --other
      // follows the kubeconfig pair.
      assertEquals(listOf("kubectl", "proxy", "--port=0", "--context", "prod", "--kubeconfig", "/k/config", "--other"),
                   KubernetesApiModel.proxyCommandLine("kubectl", context.copy(name = "prod"), "/k/config", "https://host:6443/k8s", false))
      // Seven entries are kubectl, proxy, the port, the context pair and the kubeconfig pair.
      // Context x has no custom parameters, and a root path adds no flag even when the flag is
      // requested.
      assertEquals(7, KubernetesApiModel.proxyCommandLine("kubectl", context.copy(name = "x"), "/k/config", "https://host:6443/", true).size)
    }
    finally {
      // Global settings outlive the test, so they are reset here even when an assertion fails.
      KubernetesApiGlobalSettings.getInstance().contextProxyCustomParameters = sortedSetOf()
    }
  }
}
