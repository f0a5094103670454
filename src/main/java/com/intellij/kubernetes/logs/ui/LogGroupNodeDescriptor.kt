/*
 * Base for the workload and pod nodes of the log chooser tree: it stores the label, the child
 * descriptors and the shared container registry, and renders the label in bold. Subclasses call
 * this renderer first, then set their own icon.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.ConcurrentHashMap

abstract class LogGroupNodeDescriptor(override val text: String,
                                               override val children: List<LogNodeDescriptor>,
                                               override val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>)
  : LogNodeDescriptor {

  override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
    textRenderer.append(text, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
  }
}
