/*
 * Builds the root node of the log tree for the current Kubernetes context and namespace. Its
 * children are computed once, at construction, and the same list is returned afterward. The node
 * renders as the bold context name, the namespace in gray brackets, and a shared layered cluster
 * icon. The registry map is handed on to the base group descriptor.
 */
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

/**
 * The base class is given a label of context and namespace and an empty list, while the children
 * override below supplies the real nodes.
 */
internal class LogContextNodeDescriptor(
  internal val apiModel: KubernetesApiModelInterface,
  override val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
  context: Context
) : LogGroupNodeDescriptor(apiModel.currentContext + " " + apiModel.namespace, emptyList(), registry) {

  /**
   * Runs in the constructor and blocks behind a modal progress dialog, so building this descriptor
   * waits until all resource lists are fetched and the nodes are built.
   */
  private val _children: List<LogNodeDescriptor> = runWithModalProgressBlocking(
    apiModel.project,
    KubernetesBundle.message("progress.title.getting.resources", apiModel.currentContext + " " + apiModel.namespace)
  ) {
    // The closure is built from this descriptor and the context, then run in the scope, and
    // `coroutineScope` returns only after every coroutine it started has finished.
    coroutineScope { LogContextNodeDescriptor_childrenClosure1x1(this@LogContextNodeDescriptor, context)(this) }
  }

  override val children: List<LogNodeDescriptor>
    get() = _children

  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    textRenderer.append(apiModel.currentContext, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    textRenderer.append("\t[${apiModel.namespace}]", SimpleTextAttributes.GRAY_ATTRIBUTES)
    textRenderer.icon = namespacedClusterIcon
  }

  companion object {

    /**
     * Built once in the companion and shared by all instances.
     */
    val namespacedClusterIcon: LayeredIcon = layeredIcon { arrayOf(KubernetesIcons.Kubernetes_Y, KubernetesIcons.NamespacedMark) }
  }
}
