/*
 * Describes the single "Cluster Events" entry of the log selection tree, drawn in bold with the
 * events icon. It has no children, and its node cannot take any. It receives the shared container
 * registry, but its own createNode does not write to it, so this entry is never filed under a
 * container.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.ConcurrentHashMap

internal class LogClusterEventsNodeDescriptor(override val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>) : LogNodeDescriptor {

    override val text = "Cluster Events"
    override val children: List<LogNodeDescriptor> = emptyList()

    override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
        textRenderer.append(text, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        textRenderer.setIcon(KubernetesIcons.Events)
    }

    override fun createNode(): CheckedTreeNode {
        return super.createNode().apply {
            allowsChildren = false
        }
    }
}
