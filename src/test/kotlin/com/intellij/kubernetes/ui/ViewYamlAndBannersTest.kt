/*
 * Checks, against a cluster set up by ClusterFixture, that View YAML writes a resource's YAML to a
 * file and opens it, including through the deprecated monolith delegate. It also checks that the
 * kubeconfig banner and the no-cluster banner appear and go away as files are set, dismissed or a
 * cluster is connected, and that only registered kubeconfigs are validated against a schema. Test
 * files are written to disk under the project's base path and then found through
 * VirtualFileManager. Opening is asynchronous, so awaitOpened polls the open editors. Each banner
 * check compares against the texts that EditorNotifications.collect returns for one file.
 */
package com.intellij.kubernetes.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.splitApi.DeprecatedMonolithActionDelegator
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.EditorNotifications
import com.jetbrains.jsonSchema.JsonSchemaValidation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ViewYamlAndBannersTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  /**
   * Polls the open editors every 50 ms until one has the given name, then returns it. withTimeout
   * throws after 15 s, so a file that never opens fails the test instead of hanging it.
   */
  private fun awaitOpened(project: Project, name: String): VirtualFile = runBlocking {
    withTimeout(15_000) {
      while (FileEditorManager.getInstance(project).openFiles.none { it.name == name }) delay(50)
      FileEditorManager.getInstance(project).openFiles.first { it.name == name }
    }
  }

  private fun file(project: Project, name: String, text: String): VirtualFile {
    // Creates the parent folders of a path relative to the base path and writes the file there.
    // For example, "chart/templates/svc.yaml" creates chart/templates and writes svc.yaml in it.
    // The !! fails the test if VFS cannot find the new file.
    val path = Files.createDirectories(java.nio.file.Paths.get(project.basePath, name).parent).resolve(name.substringAfterLast('/'))
    Files.writeString(path, text)
    return VirtualFileManager.getInstance().findFileByNioPath(path)!!
  }

  private fun banners(project: Project, file: VirtualFile) = EditorNotifications.collect(project, file).map { it.text }

  @Test
  fun `View YAML opens the pod's YAML, a secret's goes to the root directory, the delegate runs the same`() {
    val project = newProject()
    val model = connectedModel(project, namespace = null)
    val client = runBlocking { model.apiClient() }
    val pod = KubernetesEntity.Pod.read(client, "shop", "web")
    runAction(project, "Kubernetes.ViewYAML", model, resource = pod)
    // The file name is the resource name with .yml, so pod web is expected as web.yml.
    val yaml = String(awaitOpened(project, "web.yml").contentsToByteArray())
    assertTrue(yaml.contains("name: web") && yaml.contains("namespace: shop") && !yaml.contains("managedFields"), yaml)

    val secret = KubernetesEntity.Secret.read(client, "shop", "db-password")
    runAction(project, "Kubernetes.ViewYAML", model, resource = secret)
    val secretFile = awaitOpened(project, "db-password.yml")
    // The test checks only that the secret's file path contains /resources/.
    assertTrue(secretFile.path.contains("/resources/"), secretFile.path)

    val db = KubernetesEntity.Pod.read(client, "shop", "db")
    // The delegate receives only a component and null, so the pod and model are handed to it
    // through the DataContext client property of this bare panel.
    val component = JPanel().apply { putClientProperty(DataContext::class.java, dataContext(project, model, db)) }
    // single() fails the test unless exactly one extension is registered for this extension point.
    val delegate = ExtensionPointName<DeprecatedMonolithActionDelegator>("com.intellij.kubernetes.deprecatedMonolithActionDelegator").extensionList.single()
    SwingUtilities.invokeAndWait { delegate.prepareDataContextAndExecuteYamlAction(component, null) }
    awaitOpened(project, "db.yml")
  }

  @Test
  fun `a file like a kubeconfig gets the banner until it is set as kubeconfig or dismissed`() {
    val project = newProject()
    refresh(project)
    val text = "apiVersion: v1\nkind: Config\nclusters: []\ncontexts: []\nusers: []\n"
    // Both files have the same kubeconfig-shaped text at different paths, so "Set as kubeconfig"
    // on one and "Dismiss" on the other can be checked apart.
    val first = file(project, "a/config", text)
    val second = file(project, "b/config", text)
    val message = "This file looks like a kubeconfig file"
    assertTrue(message in banners(project, first))
    EditorNotifications.collect(project, first).first { it.text == message }.click("Set as kubeconfig")
    // Registering the file takes effect asynchronously, so isKubeConfig is polled every 50 ms for
    // up to 10 s before the banner is checked again.
    runBlocking { withTimeout(10_000) { while (!KubeConfig.isKubeConfig(first, project)) delay(50) } }
    assertFalse(message in banners(project, first))
    EditorNotifications.collect(project, second).first { it.text == message }.click("Dismiss")
    assertFalse(message in banners(project, second))
    // Dismissing is recorded in the project's settings as marking this one file non-kubeconfig.
    assertTrue(KubernetesApiProjectSettings.getInstance(project).isMarkedNonKubeConfig(second))
    // A YAML file with none of the kubeconfig keys must not get the banner at all.
    assertTrue(banners(project, file(project, "c/other.yaml", "kind: Deployment\n")).none { it == message })
  }

  @Test
  fun `Kubernetes files suggest adding a cluster until one is configured or the suggestion is dismissed`() {
    val project = newProject()
    refresh(project)
    val suggestion = "No Kubernetes cluster is configured for this project"
    val deployment = file(project, "web.yaml", "apiVersion: apps/v1\nkind: Deployment\nmetadata: {name: web}\n")
    val chart = file(project, "chart/Chart.yaml", "name: chart\n")
    val template = file(project, "chart/templates/svc.yaml", "{{ .Values.x }}\n")
    val kustomization = file(project, "kustomization.yaml", "resources: []\n")
    val plain = file(project, "notes.yaml", "a: 1\n")
    // A fixed half-second wait, with no condition polled, gives the new files time before their
    // banners are read.
    runBlocking { delay(500) }
    // A manifest, a Chart.yaml, a chart template and a kustomization all get the suggestion.
    // notes.yaml, which has no kind or apiVersion, does not.
    for (f in listOf(deployment, chart, template, kustomization)) assertTrue(suggestion in banners(project, f), f.path)
    assertFalse(suggestion in banners(project, plain))
    val panel = EditorNotifications.collect(project, deployment).first { it.text == suggestion }
    assertTrue("Add cluster" in panel.links)
    panel.click("Dismiss")
    // The dismissal is stored as a project property, which the deployment's banner then honours.
    assertTrue(PropertiesComponent.getInstance(project).isTrueValue("KUBERNETES_SUPPRESS_CONFIG_CLUSTER_SUGGESTION"))
    assertFalse(suggestion in banners(project, deployment))

    // A second project with a connected model must not show the suggestion, even for a Pod
    // manifest.
    val configured = newProject()
    connectedModel(configured, namespace = null)
    assertFalse(suggestion in banners(configured, file(configured, "web.yaml", "apiVersion: v1\nkind: Pod\n")))
  }

  @Test
  fun `registered kubeconfigs are checked against the schema, other files get none`() {
    val project = newProject()
    val config = kubeDir.resolve("config")
    // The config has an unknown top-level key (bogus) and a quoted string where the schema wants a
    // boolean; these give the two problems asserted below.
    Files.writeString(config, "apiVersion: v1\nkind: Config\nclusters: [{name: c, cluster: {server: 'http://x', insecure-skip-tls-verify: 'yes'}}]\n" +
                              "contexts: [{name: a, context: {cluster: c, user: u}}]\nusers: [{name: u, user: {}}]\nbogus: 1\n")
    refresh(project)
    val file = VirtualFileManager.getInstance().findFileByNioPath(config)!!
    // Problems are compared as sorted JSON pointers so their order does not matter. The !! fails
    // the test if the file gets no validation result at all.
    val problems = JsonSchemaValidation.validate(project, file)!!.problems.map { it.pointer }.sorted()
    assertEquals(listOf("/bogus", "/clusters/0/cluster/insecure-skip-tls-verify"), problems)
    // Writing true instead of 'yes' and removing the bogus line must clear every problem.
    Files.writeString(config, Files.readString(config).replace("'yes'", "true").replace("bogus: 1\n", ""))
    assertEquals(emptyList<Any>(), JsonSchemaValidation.validate(project, file)!!.problems)
    // A file that is not registered, even one with kind Config, gets null rather than an empty
    // problem list.
    assertNull(JsonSchemaValidation.validate(project, file(project, "x/config.yaml", "kind: Config\n")))
  }
}
