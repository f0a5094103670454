/*
 * Describes one container leaf in the log selection tree, labelled with the container's name.
 * createNode files each new checkable node in the shared registry, grouped first by container and
 * then by descriptor, so that other code can find every tree node for a container.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.ConcurrentHashMap

class LogContainerNodeLeafDescriptor(val container: KubernetesContainerObject, override val registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>) : LogNodeDescriptor {
    override val text: String
        get() = container.name
    override val children: List<LogNodeDescriptor> = emptyList()

    override fun createNode(): CheckedTreeNode {
        // Creates the per-container map the first time any leaf of this container builds a node.
        val storage = registry.getOrPut(container) { ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>() }
        val node = super.createNode().apply {
            allowsChildren = false
        }
        // Keys are this descriptor instance, since the class does not override equals. A second
        // call on the same instance leaves the first node in the map but still returns the new
        // one.
        storage.computeIfAbsent(this) { node }
        return node
    }

    override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
        textRenderer.append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        // Leaves always use the stopped-container icon, whatever the container's state.
        textRenderer.setIcon(KubernetesIcons.SingleStoppedContainer)
    }
}
