/*
 * Shows the log sources of the current Kubernetes context as a filterable tree of checkboxes. The
 * secondary constructor builds the root node from a context descriptor and the shared container
 * registry. FilteringTree then calls getChildren, createNode and getText to walk the descriptors
 * and build and filter the nodes. The root row is shown only when its group has more than one
 * child, and collapseFromSecondLevel folds every row below the first.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.FilteringTree
import java.util.concurrent.ConcurrentHashMap

class KubernetesLogSourcesTree private constructor(
  cellRenderer: CheckboxTree.CheckboxTreeCellRenderer = LogSourcesTreeCellRenderer(),
  root: CheckedTreeNode
) : FilteringTree<CheckedTreeNode, LogNodeDescriptor>(
  CheckboxTree(
    cellRenderer,
    root,
    CheckboxTreeBase.CheckPolicy(
      true,
      true,
      true,
      true,
    )
  ),
  root
) {

  constructor(
    apiModel: KubernetesApiModelInterface,
    registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>
  ) : this(
    cellRenderer = LogSourcesTreeCellRenderer(),
    root = LogContextNodeDescriptor(apiModel, registry, apiModel.currentContextObject)
      .createNode()
  )

  init {
    // With a single child the root row is hidden, so that child shows at the top level. The cast
    // requires the root to carry a LogGroupNodeDescriptor.
    tree.isRootVisible = (root.userObject as LogGroupNodeDescriptor).children.size > 1
  }

  override fun getTree(): CheckboxTree {
    // The cast holds because the primary constructor always wraps a CheckboxTree.
    return super.getTree() as CheckboxTree
  }

  override fun getNodeClass(): Class<out CheckedTreeNode> {
    return CheckedTreeNode::class.java
  }

  override fun getText(descriptor: LogNodeDescriptor?): String? {
    return descriptor?.text
  }

  override fun getChildren(obj: LogNodeDescriptor): Iterable<LogNodeDescriptor> {
    return obj.children
  }

  override fun createNode(obj: LogNodeDescriptor): CheckedTreeNode {
    return obj.createNode()
  }

  internal fun collapseFromSecondLevel() {
    // Rows are walked from the last up to row 1, which stays open. Collapsing a row removes only
    // the rows below it, which have already been visited, so the row indices still to be visited
    // do not shift. With rows 0 to 4 it collapses 4, 3, 2 and then 1.
    for (row in tree.rowCount - 1 downTo 1) {
      tree.collapseRow(row)
    }
  }

}
