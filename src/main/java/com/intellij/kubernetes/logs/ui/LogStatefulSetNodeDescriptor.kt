/*
 * Builds the tree node for one stateful set in the log sources tree. Its label is the set's name,
 * and its children are pod nodes for the pods in allPods that getPodsForStatefulSet matches to
 * this set. Each child shares the same registry and context.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.logs.getPodsForStatefulSet
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1StatefulSet
import java.util.concurrent.ConcurrentHashMap

internal class LogStatefulSetNodeDescriptor(
    statefulSet: V1StatefulSet,
    allPods: List<V1Pod>,
    registry: ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>,
    context: Context
) : LogGroupNodeDescriptor(
    statefulSet.metadata!!.name!!,
    allPods.getPodsForStatefulSet(statefulSet).map { LogPodNodeDescriptor(it, registry, context) },
    registry
) {

    override fun setTextPresentationForTextRenderer(textRenderer: ColoredTreeCellRenderer) {
        super.setTextPresentationForTextRenderer(textRenderer)
        // This is set after the superclass call, so the stateful set icon is the one shown even if
        // the superclass set an icon.
        textRenderer.icon = KubernetesIcons.StatefulSet
    }

}
