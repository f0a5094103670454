/*
 * Groups every cron job under one fixed "All Existing CronJobs" node in the log sources tree. Each
 * cron job becomes a LogCronJobNodeDescriptor, kept in input order, that gets the full pod list,
 * the shared container registry and the context. An empty list gives the group an empty child
 * list.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1CronJob
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

class LogAllCronJobsNodeDescriptor(
  cronJobs: List<V1CronJob>,
  allPods: List<V1Pod>,
  registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(
  "All Existing CronJobs",
  cronJobs.map { LogCronJobNodeDescriptor(it, allPods, registry, context) },
  registry
) {

  // The icon is set after the base presentation, so it replaces any icon that call leaves on the
  // renderer.
  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.CronJobs
  }
}
