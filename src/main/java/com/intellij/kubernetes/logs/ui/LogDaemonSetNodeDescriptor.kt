/*
 * Groups the pods that getPodsForDaemonSet picks out of allPods under one daemon set node. Each
 * pod becomes a LogPodNodeDescriptor built with the shared registry and context, so its containers
 * land in the same registry as those of every other group.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.logs.getPodsForDaemonSet
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1DaemonSet
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

internal class LogDaemonSetNodeDescriptor(daemonSet: V1DaemonSet,
                                          allPods: List<V1Pod>,
                                          registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
                                          context: Context)
  : LogGroupNodeDescriptor(
  daemonSet.metadata!!.name!!,
  getPodsForDaemonSet(allPods, daemonSet).map { LogPodNodeDescriptor(it, registry, context) },
  registry) {

  // The base class appends the bold name first; the icon is set afterwards and changes only the
  // node's icon.
  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.DaemonSet
  }
}
