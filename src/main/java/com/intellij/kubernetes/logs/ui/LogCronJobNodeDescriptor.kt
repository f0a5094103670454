/*
 * Builds the log-chooser tree group for a cron job: each pod that getPodsForCronJob selects from
 * allPods becomes a LogPodNodeDescriptor child sharing the same registry and context, and the
 * group is drawn as a bold name with the cron job icon.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.logs.getPodsForCronJob
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1CronJob
import io.kubernetes.client.openapi.models.V1Pod
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor throws a NullPointerException when the cron job has no metadata or no name,
 * because of the !! on both.
 */
internal class LogCronJobNodeDescriptor(cronJob: V1CronJob,
                                        allPods: List<V1Pod>,
                                        registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
                                        context: Context)
  : LogGroupNodeDescriptor(
  cronJob.metadata!!.name!!,
  getPodsForCronJob(allPods, cronJob).map { LogPodNodeDescriptor(it, registry, context) },
  registry) {

  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    super.setTextPresentationForTextRenderer(textRenderer)
    textRenderer.icon = KubernetesIcons.CronJobs
  }
}
