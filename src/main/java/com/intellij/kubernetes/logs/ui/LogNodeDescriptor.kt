/*
 * Contract for nodes in the log source tree: a label, child descriptors, the tree-wide container
 * registry and a renderer hook.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import java.util.concurrent.ConcurrentHashMap

sealed interface LogNodeDescriptor {

  val text: String
  val children: List<LogNodeDescriptor>
  val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>

  /**
   * The descriptor becomes the node's user object, which is where the dialog checks node kinds.
   */
  fun createNode(): CheckedTreeNode {
    return CheckedTreeNode(this)
  }

  fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer)
}
