/*
 * Lists every pod as a direct child of one "All Existing Pods" node in the log sources tree.
 * Unlike the workload groups, each LogPodNodeDescriptor gets only its own pod, the shared registry
 * and the context. An empty pod list yields an empty child list.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

class LogAllPodsNodeDescriptor(
  allPods: List<V1Pod>,
  registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(
  "All Existing Pods",
  allPods.map { LogPodNodeDescriptor(it, registry, context) },
  registry
) {
  // The Pod icon is set last, so it overrides any icon the base presentation applied.
  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.Pod
  }
}
