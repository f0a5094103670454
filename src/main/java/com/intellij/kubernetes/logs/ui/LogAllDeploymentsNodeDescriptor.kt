/*
 * Puts every deployment beneath one fixed "All Existing Deployments" group node in the log sources
 * tree. The list is mapped in order to LogDeploymentNodeDescriptor children, each given the full
 * pod list, the shared registry and the context. No deployments means an empty child list for the
 * group.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

class LogAllDeploymentsNodeDescriptor(
  deployments: List<V1Deployment>,
  allPods: List<V1Pod>,
  registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(
  "All Existing Deployments",
  deployments.map { LogDeploymentNodeDescriptor(it, allPods, registry, context) },
  registry
) {

  // The Deployment icon comes after the base call, so any icon the base call set is replaced here.
  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.Deployment
  }
}
