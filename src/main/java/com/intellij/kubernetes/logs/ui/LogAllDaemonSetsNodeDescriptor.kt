/*
 * Gathers all daemon sets under a single "All Existing DaemonSets" node in the log sources tree.
 * Each one is wrapped in a LogDaemonSetNodeDescriptor, in list order, and handed the complete pod
 * list, the shared registry and the context. An empty input passes an empty child list to the
 * group.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1DaemonSet
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

class LogAllDaemonSetsNodeDescriptor(
  daemonSets: List<V1DaemonSet>,
  allPods: List<V1Pod>,
  registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(
  "All Existing DaemonSets",
  daemonSets.map { LogDaemonSetNodeDescriptor(it, allPods, registry, context) },
  registry
) {

  // The DaemonSet icon is assigned after the base call, so it overrides whatever icon that call
  // set.
  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.DaemonSet
  }
}
