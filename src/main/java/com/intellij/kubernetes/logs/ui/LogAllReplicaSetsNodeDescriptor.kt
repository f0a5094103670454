/*
 * Places all replica sets under a fixed "All Existing ReplicaSets" node in the log sources tree.
 * Each replica set is mapped, in order, to a LogReplicaSetNodeDescriptor that receives the whole
 * pod list, the shared registry and the context. An empty input passes the group an empty child
 * list.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import java.util.concurrent.ConcurrentHashMap

class LogAllReplicaSetsNodeDescriptor(
  replicaSets: List<V1ReplicaSet>,
  allPods: List<V1Pod>,
  registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(
  "All Existing ReplicaSets",
  replicaSets.map { LogReplicaSetNodeDescriptor(it, allPods, registry, context) },
  registry
) {

  // Because the icon is assigned after the base call, the ReplicaSet icon is the one left on the
  // renderer.
  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.ReplicaSet
  }
}
