/*
 * Test support that prepares projects and a local Kubernetes API server built from fixed
 * manifests. It copies the server's kubeconfig into the .kube folder under user.home, where the
 * provider finds it, and drives actions and models the way the IDE does. A cleanup callback is
 * recorded for each project and server as it is made, and dispose runs these callbacks newest
 * first. connectedModel chains the steps: start the server, copy its kubeconfig, refresh the
 * provider, then wait for the API client and the namespace switch. printed and podNames wait at
 * most 30 seconds for asynchronous results.
 */
package com.intellij.kubernetes

import cluster.ApiServer
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.kubernetes.view.ui.actions.KubernetesDataKeys
import com.intellij.openapi.project.Project
import io.kubernetes.client.common.KubernetesObject
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.yaml.psi.YAMLFile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.SwingUtilities

/** A project in a temporary folder and, on demand, an API server stand-in with two namespaces and three pods. */
open class ClusterFixture {
  val home: Path = Paths.get(System.getProperty("user.home"))
  val kubeDir: Path = home.resolve(".kube")
  private val disposables = mutableListOf<() -> Unit>()

  init {
    // Each test starts without kubeconfig files or remembered contexts.
    kubeDir.toFile().deleteRecursively()
    // The folder is recreated empty so that connectedModel can copy a kubeconfig into it.
    Files.createDirectories(kubeDir)
  }

  /**
   * Each project is registered for disposal as soon as it is created.
   */
  fun newProject(): Project = Project(Files.createTempDirectory("project")).also { p -> disposables += { Disposer.dispose(p) } }

  /** [logs]: lines by `<namespace>/<pod>/<container>`, each written with a timestamp some seconds ago. */
  fun startCluster(contextName: String = "stand-in", logs: Map<String, List<String>> = emptyMap()): ApiServer {
    val dir = Files.createTempDirectory("cluster")
    Files.writeString(dir.resolve("cluster.yaml"), MANIFESTS)
    val start = java.time.Instant.now().minusSeconds(30)
    for ((path, lines) in logs) {
      // A key of shop/web/nginx writes to logs/shop/web/nginx.log inside the cluster folder.
      val file = Files.createDirectories(dir.resolve("logs/$path").parent).resolve(path.substringAfterLast('/') + ".log")
      // Line i is stamped 30 seconds ago plus 2·i seconds, plus one more second when the key has
      // odd length. For example, shop/web/nginx has 14 characters, so its lines sit at +0 s, +2 s
      // and +4 s, while an odd-length key would fall in between.
      Files.write(file, lines.mapIndexed { i, line -> "${start.plusSeconds(i * 2L + path.length % 2)} $line" })
    }
    // The server's stop is registered so that dispose shuts it down.
    return ApiServer(dir, contextName).start().also { server -> disposables += { server.stop() } }
  }

  /** A project whose only context is a fresh cluster, connected, with [namespace] selected. */
  fun connectedModel(project: Project, namespace: String? = "shop", logs: Map<String, List<String>> = emptyMap()): KubernetesApiModel {
    val server = startCluster(logs = logs)
    logDir = server.kubeconfig.parent.resolve("logs")
    // Files.copy fails if a config file already exists, so connectedModel works once per fixture.
    Files.copy(server.kubeconfig, kubeDir.resolve("config"))
    // The provider rereads the kubeconfig files, so its models come from this cluster's context.
    refresh(project)
    // single() throws unless the refresh produced exactly one model. apiClient() is awaited and
    // the namespace job is joined, so the model is ready when this returns. A null namespace
    // leaves the model's own default.
    return (provider(project).apiModels.single() as KubernetesApiModel).also { model ->
      runBlocking { model.apiClient(); if (namespace != null) model.scheduleSetNamespace(namespace).join() }
    }
  }

  /**
   * Set only by connectedModel, and reading it before then throws
   * UninitializedPropertyAccessException.
   */
  lateinit var logDir: Path

  /** The lines starting with [prefix] that [block] prints, and those after it until there is one (or 30 seconds passed). */
  fun printed(prefix: String, block: () -> Unit): String {
    val out = System.out
    val captured = java.io.ByteArrayOutputStream()
    // Autoflush is on so that printed lines reach the buffer at once for the polling below.
    System.setOut(java.io.PrintStream(captured, true))
    try {
      block()
      val end = System.currentTimeMillis() + 30_000
      // Polls every 100 ms until a line starting with prefix appears or 30 seconds pass. When
      // nothing matches, an empty string is returned.
      while (captured.toString().lines().none { it.startsWith(prefix) } && System.currentTimeMillis() < end) Thread.sleep(100)
    }
    finally {
      // Restored in finally so that a throwing block does not leave System.out redirected.
      System.setOut(out)
    }
    return captured.toString().lines().filter { it.startsWith(prefix) }.joinToString("\n")
  }

  /** Writes a file of the project and returns its tree. */
  fun yaml(project: Project, name: String, text: String): YAMLFile {
    // Parent folders are created, so a name such as k8s/app.yaml works.
    val path = Paths.get(project.basePath, name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }
    // Both the file and its document must exist; otherwise the non-null assertions throw.
    val file = VirtualFileManager.getInstance().findFileByNioPath(path)!!
    return PsiDocumentManager.getInstance(project).getPsiFile(FileDocumentManager.getInstance().getDocument(file)!!) as YAMLFile
  }

  /**
   * Reverse order runs the newest callback first: a server started after a project stops before
   * that project is disposed.
   */
  fun dispose() = disposables.asReversed().forEach { it() }

  fun provider(project: Project): KubernetesApiProvider =
    KubernetesApiProvider.getInstance(project) as KubernetesApiProvider

  fun refresh(project: Project) = runBlocking { provider(project).refreshConfiguration() }

  /** Runs an action the way the host does: update, then actionPerformed (or the toggle) on the EDT. */
  fun runAction(project: Project, id: String, model: KubernetesApiModelInterface? = null, selected: Boolean? = null,
                resource: KubernetesObject? = null): AnActionEvent {
    val action = ActionManager.getInstance().getAction(id)!!
    val event = AnActionEvent.createEvent(action, dataContext(project, model, resource))
    // update decides first. If the action disables or hides itself, nothing runs, and the returned
    // event shows that presentation.
    action.update(event)
    // invokeAndWait runs the action on the EDT and waits for it, so the test sees its effects on
    // return. A ToggleAction is toggled instead when selected is given.
    if (event.presentation.isEnabledAndVisible) SwingUtilities.invokeAndWait {
      if (action is ToggleAction && selected != null) action.setSelected(event, selected) else action.actionPerformed(event)
    }
    return event
  }

  /** What the Kubernetes view gives an action: the project, the context's model and the selected resource. */
  fun dataContext(project: Project, model: KubernetesApiModelInterface?, resource: KubernetesObject? = null): DataContext =
    SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(KubernetesDataKeys.API_MODEL, model)
      .add(KubernetesDataKeys.SELECTED_RESOURCES, resource?.let { listOf(it) })
      .add(KubernetesDataKeys.MAPPER, resource?.let { KubernetesResourceMapper(KubernetesEntity.byKind(it.kind)!! as KubernetesEntity<KubernetesObject, *>) })
      .build()

  /**
   * Lists pods as namespace/name, for example shop/web, and gives up with a timeout exception
   * after 30 seconds.
   */
  fun podNames(model: KubernetesApiModelInterface): List<String> = runBlocking {
    withTimeout(30_000) { model.getResource(KubernetesEntity.Pod).getValue().map { it.metadata.namespace + "/" + it.metadata.name } }
  }

  companion object {
    /**
     * Two namespaces and three pods, with web running two containers, plus a secret and one event
     * per pod in shop. trimIndent removes the shared indentation so the text parses as YAML.
     */
    val MANIFESTS = """
      apiVersion: v1
      kind: Namespace
      metadata: {name: shop}
      ---
      apiVersion: v1
      kind: Namespace
      metadata: {name: tools}
      ---
      apiVersion: v1
      kind: Pod
      metadata: {name: web, namespace: shop, labels: {app: web}}
      spec: {containers: [{name: nginx, image: nginx}, {name: sidecar, image: busybox}]}
      ---
      apiVersion: v1
      kind: Pod
      metadata: {name: db, namespace: shop}
      spec: {containers: [{name: postgres, image: postgres}]}
      ---
      apiVersion: v1
      kind: Pod
      metadata: {name: toolbox, namespace: tools}
      spec: {containers: [{name: shell, image: busybox}]}
      ---
      apiVersion: v1
      kind: Secret
      metadata: {name: db-password, namespace: shop}
      data: {password: c2VjcmV0}
      ---
      apiVersion: v1
      kind: Event
      metadata: {name: web.1, namespace: shop}
      type: Normal
      reason: Started
      message: Started container nginx
      involvedObject: {kind: Pod, name: web, namespace: shop}
      ---
      apiVersion: v1
      kind: Event
      metadata: {name: db.1, namespace: shop}
      type: Warning
      reason: BackOff
      message: Back-off restarting failed container
      involvedObject: {kind: Pod, name: db, namespace: shop}
    """.trimIndent()
  }
}
