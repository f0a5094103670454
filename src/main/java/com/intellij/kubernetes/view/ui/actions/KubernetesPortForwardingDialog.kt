/*
 * A dialog for `kubectl port-forward` on one resource. show picks the initial port pairs, either
 * given or taken from the resource's TCP ports, and writes them as "local:remote" text. After OK,
 * forward launches kubectl on the model's scope and reads its first output line. A line starting
 * with "Forwarding from" is shown as info, and the process is kept until the scope is cancelled;
 * any other output is shown as an error.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.panel
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import javax.swing.JComponent

/** Forwards local ports to a resource with `kubectl port-forward`; the resource's TCP ports are offered. */
class KubernetesPortForwardingDialog private constructor(private val model: KubernetesApiModelInterface,
                                                         private val resource: KubernetesObject,
                                                         ports: List<Pair<Int, Int>>) : DialogWrapper(model.project, true) {
  /**
   * Example: pairs (8080, 8080) and (53, 53) become "8080:8080 53:53".
   */
  private val portsField = JBTextField(ports.joinToString(" ") { (local, remote) -> "$local:$remote" })

  init {
    title = message("KubernetesPortForwardingDialog.title", "${resource.kind}/${resource.metadata.name}")
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row(message("KubernetesPortForwardingDialog.namespace")) { label(resource.metadata.namespace ?: model.namespace) }
    row(message("KubernetesPortForwardingDialog.ports")) { cell(portsField) }
  }

  /**
   * The text is split on runs of whitespace, and a blank field gives an empty list.
   */
  private fun ports() = portsField.text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

  /** Runs kubectl until the model's scope ends; its error is reported if it stops before forwarding. */
  private fun forward() {
    // The resource argument is the lowercased kind plus the name, e.g. Deployment "web" becomes
    // "deployment/web". The resource's namespace is used first, then the model's.
    val command = model.kubectlCommand("port-forward", "-n", resource.metadata.namespace ?: model.namespace,
                                       "${resource.kind.lowercase()}/${resource.metadata.name}", *ports().toTypedArray())
    val notifications = KubernetesNotificationManager.getInstance(model.project)
    val title = message("KubernetesPortForwardingDialog.title", "${resource.kind}/${resource.metadata.name}")
    model.coroutineScope.launch(Dispatchers.IO) {
      // Stderr is merged into stdout, so the first line read may be either the success message or
      // an error.
      val process = ProcessBuilder(command).redirectErrorStream(true).start()
      val output = process.inputStream.bufferedReader()
      val first = output.readLine()
      if (first != null && first.startsWith("Forwarding from")) {
        notifications.reportInfo(first, title)
        try {
          // awaitCancellation only ends by throwing. The finally block kills kubectl, and the
          // exception skips the error report below, so that report runs only when forwarding never
          // started.
          awaitCancellation()
        }
        finally {
          process.destroy()
        }
      }
      val rest = output.readText()
      process.waitFor()
      // When there was no output at all, first is null and only the remaining text, here empty, is
      // reported.
      notifications.reportError(listOfNotNull(first, rest).joinToString("\n").trim(), title)
    }
  }

  companion object {
    /** [existing] are the port pairs of a forwarding being changed; otherwise with [preselect] the resource's own ports are set. */
    fun show(model: KubernetesApiModelInterface, resource: KubernetesObject, existing: List<Pair<Int, Int>>?, preselect: Boolean) {
      // An existing list wins even when it is empty. With preselect, each port maps to itself,
      // e.g. 80 becomes 80:80.
      val ports = existing ?: if (preselect) tcpPorts(resource).map { it to it } else emptyList()
      val dialog = KubernetesPortForwardingDialog(model, resource, ports)
      // forward runs only when the dialog is closed with OK.
      if (dialog.showAndGet()) dialog.forward()
    }

    private fun tcpPorts(resource: KubernetesObject): List<Int> {
      // Workload kinds are reduced to their pod template spec. Services return early with their
      // service ports, and other kinds yield no ports.
      val podSpec = when (resource) {
        is V1Pod -> resource.spec
        is V1Deployment -> resource.spec?.template?.spec
        is V1ReplicaSet -> resource.spec?.template?.spec
        is V1StatefulSet -> resource.spec?.template?.spec
        is V1ReplicationController -> resource.spec?.template?.spec
        is V1Service -> return resource.spec?.ports.orEmpty().filter { it.protocol in TCP }.map { it.port }
        else -> null
      }
      // Container ports of every container are gathered and kept only when their protocol is TCP
      // or unset.
      return podSpec?.containers.orEmpty().flatMap { it.ports.orEmpty() }.filter { it.protocol in TCP }.map { it.containerPort }
    }

    /**
     * Null is included because Kubernetes treats an unset protocol as TCP.
     */
    private val TCP = setOf(null, "TCP")
  }
}
