package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.LayeredIcon
import com.intellij.ui.LayeredIcon.Companion.layeredIcon
import com.intellij.ui.SimpleTextAttributes
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.ConcurrentHashMap

internal class LogContextNodeDescriptor(
  private val apiModel: KubernetesApiModelInterface,
  override val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(apiModel.currentContext + " " + apiModel.namespace, emptyList(), registry) {

  /**
   * Runs in the constructor and blocks behind a modal progress dialog, so building this descriptor
   * waits until all six lists are fetched and the nodes are built.
   */
  private val _children: List<LogNodeDescriptor> = runWithModalProgressBlocking(
    apiModel.project,
    KubernetesBundle.message("progress.title.getting.resources", apiModel.currentContext + " " + apiModel.namespace)
  ) {
    // If any fetch throws, coroutineScope cancels the remaining fetches and the exception leaves
    // the constructor.
    coroutineScope {
      // all workload kinds are fetched concurrently
      val podsDeferred = async { apiModel.getResource(KubernetesEntity.Pod).getValueOrEmptyList() }
      val deploymentsDeferred = async { apiModel.getResource(KubernetesEntity.Deployment).getValueOrEmptyList() }
      val replicaSetsDeferred = async { apiModel.getResource(KubernetesEntity.ReplicaSet).getValueOrEmptyList() }
      val daemonSetsDeferred = async { apiModel.getResource(KubernetesEntity.DaemonSet).getValueOrEmptyList() }
      val jobsDeferred = async { apiModel.getResource(KubernetesEntity.Job).getValueOrEmptyList() }
      val cronJobsDeferred = async { apiModel.getResource(KubernetesEntity.CronJob).getValueOrEmptyList() }
      // Every await comes after all six async calls start, so the fetches overlap instead of
      // running one after another.
      createLogNodes(
        context,
        registry,
        podsDeferred.await(),
        deploymentsDeferred.await(),
        replicaSetsDeferred.await(),
        daemonSetsDeferred.await(),
        jobsDeferred.await(),
        cronJobsDeferred.await(),
      )
    }
  }

  /**
   * The superclass is given an empty list; this override supplies the fetched nodes instead.
   */
  override val children: List<LogNodeDescriptor>
    get() = _children

  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    textRenderer.append(apiModel.currentContext, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    textRenderer.append("\t[${apiModel.namespace}]", SimpleTextAttributes.GRAY_ATTRIBUTES)
    textRenderer.icon = namespacedClusterIcon
  }

  companion object {

    /**
     * Held in the companion, so one layered icon is built once and shared by every context node.
     */
    val namespacedClusterIcon: LayeredIcon = layeredIcon { arrayOf(KubernetesIcons.Kubernetes_Y, KubernetesIcons.NamespacedMark) }
  }
}
