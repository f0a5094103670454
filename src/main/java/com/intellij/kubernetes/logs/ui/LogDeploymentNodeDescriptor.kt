/*
 * Represents a deployment in the log source tree, with one pod child per pod that
 * getPodsForDeployment matches in allPods. Pod children reuse the shared registry, so a container
 * reached through several workload groups maps to a single registry key.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.logs.getPodsForDeployment
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

/**
 * When no pod matches, this still yields a bold deployment node, just with no children; a missing
 * metadata name throws during construction.
 */
internal class LogDeploymentNodeDescriptor(deployment: V1Deployment,
                                           allPods: List<V1Pod>,
                                           registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
                                           context: Context)
  : LogGroupNodeDescriptor(
  deployment.metadata!!.name!!,
  getPodsForDeployment(allPods, deployment).map { LogPodNodeDescriptor(it, registry, context) },
  registry) {

  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.Deployment
  }
}
