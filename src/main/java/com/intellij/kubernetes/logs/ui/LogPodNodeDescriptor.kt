/*
 * Describes one pod in the log source tree, with one leaf child for each container that
 * getPodContainers returns for the pod in the given context.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.getPodContainers
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

internal class LogPodNodeDescriptor(val pod: V1Pod,
                                    override val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
                                    val context: Context)
  : LogGroupNodeDescriptor(pod.metadata!!.name!!, emptyList(), registry) {

  /**
   * Computed once at construction. It must stay above children, because property initializers run
   * in order and children reads this list.
   */
  val containers: List<KubernetesContainerObject> = getPodContainers(context, pod)

  override val children: List<LogNodeDescriptor> =
    containers.map {
      LogContainerNodeLeafDescriptor(it, registry)
    }

  override val text: String
    get() = pod.metadata!!.name!!


  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.Pod
  }
}
