/*
 * Checks how kubeconfig files are validated and read, and how the provider and a model react to
 * them. Each test writes small YAML files into the fixture's kube folder. They start from a
 * minimal config whose context a points at cluster c and user u, and each test overrides just the
 * section under test.
 */
package com.intellij.kubernetes.api

import com.intellij.kubernetes.ClusterFixture
import com.intellij.openapi.vfs.VirtualFileManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files

class KubeConfigRulesTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  /**
   * Writes the text to a new temporary .yaml file in the kube folder and returns its VirtualFile;
   * the !! fails the test if the file just written cannot be found.
   */
  private fun file(text: String) = Files.createTempFile(kubeDir, "k", ".yaml").also { Files.writeString(it, text) }
    .let { VirtualFileManager.getInstance().findFileByNioPath(it)!! }

  /**
   * Each argument is a YAML flow list placed verbatim under its key, so passing "[]" or a broken
   * entry changes only that section.
   */
  private fun config(contexts: String = "[{name: a, context: {cluster: c, user: u}}]",
                     clusters: String = "[{name: c, cluster: {server: 'http://127.0.0.1:1'}}]",
                     users: String = "[{name: u, user: {}}]") =
    "apiVersion: v1\nkind: Config\nclusters: $clusters\ncontexts: $contexts\nusers: $users\n"

  @Test
  fun `checkConfiguration names what is missing`() {
    val project = newProject()
    // Returns the localized message of whatever exception checkConfiguration throws, so each
    // assertion pins the exact wording.
    fun failure(text: String) = assertThrows<Exception> { checkConfiguration(file(text), project) }.localizedMessage
    assertEquals("The kubeconfig has no contexts", failure(config(contexts = "[]")))
    assertEquals("Context a refers to cluster 'other', which the kubeconfig does not define",
                 failure(config(contexts = "[{name: a, context: {cluster: other, user: u}}]")))
    assertEquals("Context a refers to user 'nobody', which the kubeconfig does not define",
                 failure(config(contexts = "[{name: a, context: {cluster: c, user: nobody}}]")))
    assertEquals("Cluster 'c' has no server", failure(config(clusters = "[{name: c, cluster: {}}]")))
    assertEquals("A kubeconfig must be a YAML mapping", failure("- just\n- a list\n"))
    assertEquals(listOf("a"), checkConfiguration(file(config()), project).contexts.values.map { it.name })
  }

  @Test
  fun `readConfiguration keeps the good files when one is bad`() {
    val good = file(config())
    val bad = file("kind: Config\ncontexts: [unclosed\n")
    // The bad file is listed first, so reading must continue past its error to reach the good one.
    val (configuration, errors) = readConfiguration(listOf(bad, good))
    // A context carries the URL of the file that defines it.
    assertEquals(listOf(Context("a", good.url)), configuration.contexts.values.toList())
    assertEquals(1, errors.size)
    assertTrue(errors.single().message!!.startsWith("Cannot read ${bad.presentableUrl}"))
  }

  @Test
  fun `provider state is not initialised before the first read, then lists the contexts`() {
    val project = newProject()
    val provider = provider(project)
    runBlocking { withTimeout(10_000) { provider.awaitStateConfigured() } }
    // Once configuration settles and before any file is read, the state is an empty context list
    // with a null second part.
    assertEquals(KubernetesApiProviderInterface.KubeconfigState(emptyList(), null), provider.kubeconfigFilesState)
    Files.writeString(kubeDir.resolve("config"), config())
    refresh(project)
    assertEquals(listOf("a"), provider.kubeconfigFilesState.availableContexts.map { it.name })
    assertEquals(listOf("a"), provider.configuredContexts.map { it.name })
  }

  @Test
  fun `a cluster that cannot be reached ends not connected`() {
    Files.writeString(kubeDir.resolve("config"), config())
    val project = newProject()
    refresh(project)
    val model = provider(project).apiModels.single() as KubernetesApiModel
    // runCatching keeps the failed connection from throwing, leaving only the final status to
    // check.
    runBlocking { withTimeout(30_000) { runCatching { model.apiClient() } } }
    // The default server address must not answer for the status to end as NotConnected.
    assertTrue(model.clusterStatus.value is KubernetesApiModel.NotConnected)
    assertTrue(!model.isConnected)
  }
}
