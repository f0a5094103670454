/*
 * Exercises the ephemeral-container debug features against a connected cluster from the fixture.
 * Actions are looked up by id and given an event carrying the project, the API model and one
 * selected pod, then performed on the EDT. The resulting ephemeral containers are read back from
 * the server by polling. Other tests call the kubectl runner, the command printer, the recents
 * service and the container helpers directly.
 */
package com.intellij.kubernetes.debug

import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemBeforeExecution
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemDuringExecution
import com.intellij.kubernetes.debug.recents.KubectlDebugRecentParametersTemplate
import com.intellij.kubernetes.debug.recents.KubernetesRecentDebugsParametersService
import com.intellij.kubernetes.view.nodes.workloads.getPodContainers
import com.intellij.kubernetes.view.ui.actions.KubernetesDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1EphemeralContainer
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1PodSpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.SwingUtilities

class DebugJobsTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  /**
   * Reads the pod afresh from the shop namespace on every call, so polling sees changes that
   * kubectl makes.
   */
  private fun pod(model: KubernetesApiModel, name: String) = KubernetesEntity.Pod.read(runBlocking { model.apiClient() }, "shop", name)

  /**
   * The data context holds the project, the API model and a one-element selection, and the action
   * named by id is the event's source.
   */
  private fun event(project: Project, model: KubernetesApiModel, id: String, selection: Any) =
    AnActionEvent.createEvent(ActionManager.getInstance().getAction(id)!!, SimpleDataContext.builder()
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project).add(KubernetesDataKeys.API_MODEL, model)
      .add(KubernetesDataKeys.SELECTED_RESOURCES, listOf(selection)).build())

  /**
   * Polls every 200 ms for up to 30 seconds until the pod has any ephemeral container, then
   * returns each one's target container name.
   */
  private fun awaitEphemeral(model: KubernetesApiModel, name: String): List<String> = runBlocking {
    withTimeout(30_000) {
      while (pod(model, name).spec?.ephemeralContainers.isNullOrEmpty()) delay(200)
      pod(model, name).spec!!.ephemeralContainers!!.map { it.targetContainerName }
    }
  }

  @Test
  fun `busybox debug of a one-container pod adds an ephemeral container and a recent, listed by the recents group`() {
    val project = newProject()
    val model = connectedModel(project)
    val e = event(project, model, "Kubernetes.EphemeralContainers.DebugWithBusybox", pod(model, "db"))
    val action = e.let { ActionManager.getInstance().getAction("Kubernetes.EphemeralContainers.DebugWithBusybox")!! }
    // update must report the action as enabled and visible for a one-container pod before it is
    // performed.
    action.update(e)
    assertTrue(e.presentation.isEnabledAndVisible)
    SwingUtilities.invokeAndWait { action.actionPerformed(e) }
    // db's only container is postgres, so the ephemeral container targets it without any choice
    // being made.
    assertEquals(listOf("postgres"), awaitEphemeral(model, "db"))
    // The recent is stored asynchronously after the debug, so the test waits up to 10 seconds for
    // the list to fill.
    runBlocking { withTimeout(10_000) { while (KubernetesRecentDebugsParametersService.getInstance(project).templates.isEmpty()) delay(100) } }
    assertEquals(KubectlDebugRecentParametersTemplate("postgres", "busybox", ""), KubernetesRecentDebugsParametersService.getInstance(project).templates.first())

    val recents = ActionManager.getInstance().getAction("Kubernetes.EphemeralContainers.Recents")!!
    val children = (recents as com.intellij.openapi.actionSystem.ActionGroup).getChildren(event(project, model, "Kubernetes.EphemeralContainers.Recents", pod(model, "db")))
    assertTrue(children.first() is Separator)
    // The children are a separator, one entry per recent, and the settings action last; dropping
    // both ends leaves only the entry texts.
    assertEquals(listOf("postgres busybox 0"), children.drop(1).dropLast(1).map { it.templatePresentation.text })
    assertEquals(ActionManager.getInstance().getAction("Kubernetes.EphemeralContainers.open.recent.debugs.settings"), children.last())
  }

  @Test
  fun `the multi-target group offers each container and debugs the chosen one`() {
    val project = newProject()
    val model = connectedModel(project)
    val group = ActionManager.getInstance().getAction("Kubernetes.EphemeralContainers.DebugWithBusyboxTargets") as com.intellij.openapi.actionSystem.ActionGroup
    val e = event(project, model, "Kubernetes.EphemeralContainers.DebugWithBusyboxTargets", pod(model, "web"))
    group.update(e)
    assertTrue(e.presentation.isEnabledAndVisible)
    val children = group.getChildren(e)
    // web has two containers, so the group offers one child per container in pod order.
    assertEquals(listOf("nginx", "sidecar"), children.map { it.templatePresentation.text })
    // Index 1 is sidecar, so the ephemeral container must target sidecar and not the first
    // container.
    SwingUtilities.invokeAndWait { children[1].actionPerformed(e) }
    assertEquals(listOf("sidecar"), awaitEphemeral(model, "web"))
  }

  @Test
  fun `the custom dialog previews the command, refuses an empty image and runs the typed options`() {
    val project = newProject()
    val model = connectedModel(project)
    var dialog: KubectlDebugWithCustomParamsDialog? = null
    // The dialog is built on the EDT with no preset target, and its preview shows it defaulting to
    // web's first container, nginx.
    SwingUtilities.invokeAndWait { dialog = KubectlDebugWithCustomParamsDialog(project, model, pod(model, "web"), null) }
    val (image, options, preview) = dialog!!.contentPane.let { pane ->
      fun all(c: java.awt.Component): List<java.awt.Component> = listOf(c) + ((c as? java.awt.Container)?.components.orEmpty().flatMap { all(it) })
      // Walks the component tree depth first and keeps the text fields. These destructure in order
      // as image, options and preview, so adding a text field earlier in the dialog would shift
      // that order.
      all(pane).filterIsInstance<com.intellij.ui.components.JBTextField>()
    }
    assertEquals("kubectl debug web --target nginx --image busybox -n shop", preview.text)
    // A blank image must make OK fail, leaving isOK false and starting nothing.
    SwingUtilities.invokeAndWait { image.text = " "; dialog!!.performOKAction() }
    assertTrue(!dialog!!.isOK)
    SwingUtilities.invokeAndWait {
      image.text = "alpine"
      options.text = "--image-pull-policy=IfNotPresent"
      dialog!!.performOKAction()
    }
    assertTrue(dialog!!.isOK)
    // Typed options are appended after the namespace flag, and the same command then runs against
    // the server.
    assertEquals("kubectl debug web --target nginx --image alpine -n shop --image-pull-policy=IfNotPresent", preview.text)
    assertEquals(listOf("nginx"), awaitEphemeral(model, "web"))
  }

  @Test
  fun `kubectl debug results map to success, failures with kubectl's errors, and a kubectl that cannot start`() = runBlocking {
    val project = newProject()
    val model = connectedModel(project)
    // Container shell of pod toolbox in namespace tools is expected to debug successfully.
    assertTrue(runKubectlDebugCommand(KubectlDebugParameters("tools", "toolbox", "shell", "busybox", "--image-pull-policy=IfNotPresent"), model).isSuccess)
    val failure = runKubectlDebugCommand(KubectlDebugParameters("shop", "nope", "x", "busybox", ""), model).problem as ProblemDuringExecution
    // A missing pod makes kubectl exit with a non-zero code. Its collected error text must contain
    // "not found" and is shown as the assertion message on failure.
    assertTrue(failure.exitCode != 0 && failure.collectedErrorsText.contains("not found"), failure.collectedErrorsText)
    // A kubectl path that does not exist fails before any process starts and is reported as
    // ProblemBeforeExecution; the global path is reset in finally.
    com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings.getInstance().kubectlPathString = "/no/such/kubectl"
    try {
      assertTrue(runKubectlDebugCommand(KubectlDebugParameters("shop", "db", "postgres", "busybox", ""), model).problem is ProblemBeforeExecution)
    }
    finally {
      com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings.getInstance().kubectlPathString = null
    }
  }

  @Test
  fun `command line, recents order and names, and debug targets`() {
    val project = newProject()
    assertEquals("kubectl debug web --target nginx --image busybox -n shop --profile=general -it",
                 getPrintableCliCommand(project, KubectlDebugParameters("shop", "web", "nginx", "busybox", " --profile=general  -it")))
    val recents = KubernetesRecentDebugsParametersService.getInstance(project)
    val a = KubectlDebugRecentParametersTemplate("a", "busybox", "")
    val b = KubectlDebugRecentParametersTemplate("b", "busybox", "-q")
    recents.rememberTemplateAsFirst(a)
    recents.rememberTemplateAsFirst(b)
    recents.rememberTemplateAsFirst(a)
    // Remembering a again moves it to the front without a duplicate, so a, b, a gives a then b.
    assertEquals(listOf(a, b), recents.templates)
    recents.rememberTemplateAsFirst(a.copy(image = "alpine"))
    // A template with the same target but a changed image becomes the first one.
    assertEquals("alpine", recents.templates[0].image)
    val pod = V1Pod().spec(V1PodSpec().containers(listOf(V1Container().name("app"), V1Container()))
                             .initContainers(listOf(V1Container().name("init")))
                             .ephemeralContainers(listOf(V1EphemeralContainer().name("debugger"))))
    // The unnamed container is left out and init containers are included, while ephemeral ones are
    // excluded.
    assertEquals(listOf("app", "init"), getContainersExceptEphemeral(pod).map { it.name })
    // getPodContainers lists the ephemeral container last and marks it as ephemeral.
    assertTrue(getPodContainers(com.intellij.kubernetes.api.Context("c", "u"), pod.metadata(io.kubernetes.client.openapi.models.V1ObjectMeta().name("p"))).last().isEphemeral())
  }
}
