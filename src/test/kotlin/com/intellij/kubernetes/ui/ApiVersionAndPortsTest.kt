/*
 * Runs the apiVersion inspections and completion, and the port-forwarding inlays, on YAML files
 * written into a new project. The first test lists the problems of a multi-document file. It then
 * compares basic and smart completion, applies the CRD fix and the nonk8s fix, and checks how the
 * problem list shrinks after each. The second test collects inlays by walking the PSI tree with
 * the provider's collector, then clicks the first inlay without a cluster and with one, checking
 * the reported messages.
 */
package com.intellij.kubernetes.ui

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.KubernetesPortForwardingInlayProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLScalar
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ApiVersionAndPortsTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  /** The marked text and message of each apiVersion problem. */
  private fun problems(file: YAMLFile): List<Pair<String, com.intellij.codeInspection.ProblemDescriptor>> {
    val holder = ProblemsHolder()
    // Every PSI element, depth-first, goes through both inspections into one holder, so problems
    // come in document order.
    fun visit(e: PsiElement) {
      NonEditableResourcesInspection().checkElement(e, holder)
      KubernetesUnknownResourcesInspection().checkElement(e, holder)
      e.children.forEach { visit(it) }
    }
    visit(file)
    // The label is the marked part of the element's text, or all of it when the problem has no
    // range.
    return holder.results.map { p -> p.element.text.let { t -> p.range?.substring(t) ?: t } + ": " + p.message to p }
  }

  @Test
  fun `apiVersion completion, unknown and read-only versions, CRD and nonk8s fixes`() {
    val project = newProject()
    // A CRD in crds/cart.yaml that defines kind Cart in group shop.example.com, version v1.
    yaml(project, "crds/cart.yaml", "apiVersion: apiextensions.k8s.io/v1\nkind: CustomResourceDefinition\nspec:\n  group: shop.example.com\n" +
      "  names: {kind: Cart}\n  versions:\n  - name: v1\n")
    // Four documents: an unknown core version, an unknown group, the read-only metrics group and
    // the group of the CRD above.
    val app = yaml(project, "app.yaml", "apiVersion: apps/v9\nkind: Deployment\n---\napiVersion: foo.bar/v1\nkind: Widget\n---\n" +
      "apiVersion: metrics.k8s.io/v1beta1\nkind: PodMetrics\n---\napiVersion: shop.example.com/v1\nkind: Cart\n")
    // Only "v9" is marked in the first problem. The CRD's group counts as unknown until the CRD
    // file is configured.
    assertEquals(listOf("v9: Unknown apiVersion", "foo.bar/v1: Unknown apiVersion",
                        "metrics.k8s.io/v1beta1: Resources of 'metrics.k8s.io/v1beta1' are read-only", "shop.example.com/v1: Unknown apiVersion"),
                 problems(app).map { it.first })

    // The first scalar in the file is the value apps/v9.
    val scalar = PsiTreeUtil.findChildOfType(app, YAMLScalar::class.java)!!
    val basic = KubernetesValueCompletionContributor().complete(scalar, CompletionType.BASIC).map { it.lookupString }
    // Basic completion offers known versions but leaves out the read-only metrics version.
    assertTrue("apps/v1" in basic && "v1" in basic && "metrics.k8s.io/v1beta1" !in basic, basic.toString())
    // Smart completion offers only the CRD's version, with the CRD's path as type text.
    val smart = KubernetesValueCompletionContributor().complete(scalar, CompletionType.SMART).single() as LookupElementBuilder
    assertEquals("shop.example.com/v1 crds/cart.yaml", smart.lookupString + " " + smart.typeText)

    // "find matching CRD" configures the one CRD file, after which the version is known
    val (_, cart) = problems(app).last()
    // The Cart problem is last; its first fix is applied on the event dispatch thread.
    SwingUtilities.invokeAndWait { cart.fixes.first().applyFix(project, cart) }
    assertEquals(3, problems(app).size)
    assertTrue(KubernetesValueCompletionContributor().complete(scalar, CompletionType.SMART).isEmpty())

    val (_, first) = problems(app).first()
    // The last fix of the first problem inserts the nonk8s comment line, after which neither
    // inspection reports anything in the file.
    first.fixes.last().applyFix(project, first)
    assertTrue(app.text.startsWith("# nonk8s\napiVersion: apps/v9"))
    assertEquals(0, problems(app).size)
  }

  @Test
  fun `port inlays open the port-forward dialog, which runs kubectl`() {
    val project = newProject()
    // Three documents: a pod with TCP port 8080 and UDP port 53, a service with port 80, and a job
    // with container port 9.
    val file = yaml(project, "ports.yaml", "apiVersion: v1\nkind: Pod\nmetadata: {name: web}\nspec:\n  containers:\n  - name: nginx\n    ports:\n" +
      "    - containerPort: 8080\n    - containerPort: 53\n      protocol: UDP\n---\napiVersion: v1\nkind: Service\nmetadata: {name: web}\n" +
      "spec:\n  ports:\n  - port: 80\n---\napiVersion: batch/v1\nkind: Job\nspec: {template: {spec: {containers: [{ports: [{containerPort: 9}]}]}}}\n")
    // Only the project and document are supplied; that is all the collector is given to work with
    // here.
    val editor = object : Editor {
      override val project = project
      override val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
    }
    val inlays = mutableListOf<Pair<Int, InlayPresentation>>()
    val sink = object : InlayHintsSink {
      override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
        inlays += offset to presentation
      }
    }
    val collector = KubernetesPortForwardingInlayProvider().getCollectorFor(file, editor, com.intellij.codeInsight.hints.NoSettings(), sink)!!
    fun visit(e: PsiElement) {
      collector.collect(e, editor, sink)
      e.children.forEach { visit(it) }
    }
    visit(file)
    // Each inlay offset is shown as the text between the last "- " and the offset. Only 8080 and
    // 80 get inlays: the UDP port and the job's port get none.
    assertEquals(listOf("containerPort: 8080", "port: 80"), inlays.map { (offset, _) -> file.text.substring(0, offset).substringAfterLast("- ") })

    fun click() = printed("notification") {
      // A single press at the origin on the first inlay, the one for port 8080.
      SwingUtilities.invokeAndWait { inlays[0].second.mousePressed(MouseEvent(JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, 1), Point()) }
    }
    refresh(project)
    // Before any context is set, the click only warns that there is no cluster.
    assertTrue(click().startsWith("notification [WARNING] Kubernetes port forwarding: No cluster"))

    // The pod comes without a namespace: the model's (shop) is used, where kubectl finds the pod not running.
    val model = connectedModel(project)
    // Once a context is selected, the click reaches kubectl, whose error is reported.
    runAction(project, "Kubernetes.SetCurrentContext", model, selected = true)
    val reported = click()
    assertTrue(reported.contains("[ERROR] Forward Ports of Pod/web: error: unable to forward port because pod is not running"), reported)
  }
}
