/*
 * Builds the replica set group of the log source tree from the pods that getPodsForReplicaSet
 * finds in allPods, one LogPodNodeDescriptor per pod, all sharing the registry and context passed
 * in. It renders as a bold name with the replica set icon.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.logs.getPodsForReplicaSet
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Pod descriptors are created eagerly here, so each pod's containers are looked up as soon as this
 * group is built.
 */
internal class LogReplicaSetNodeDescriptor(replicaSet: V1ReplicaSet,
                                           allPods: List<V1Pod>,
                                           registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
                                           context: Context)
  : LogGroupNodeDescriptor(
  replicaSet.metadata!!.name!!,
  getPodsForReplicaSet(allPods, replicaSet).map { LogPodNodeDescriptor(it, registry, context) },
  registry) {

  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.ReplicaSet
  }
}
