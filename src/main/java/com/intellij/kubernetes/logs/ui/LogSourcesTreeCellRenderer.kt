/*
 * Draws each row of the log sources checkbox tree by letting the node's LogNodeDescriptor fill in
 * the text renderer; a node carrying any other user object is logged as an error and left blank.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import javax.swing.JTree

internal class LogSourcesTreeCellRenderer : CheckboxTree.CheckboxTreeCellRenderer() {

    override fun customizeRenderer(
        tree: JTree,
        value: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ) {
        // Values that are not CheckedTreeNode get nothing drawn and nothing logged.
        if (value is CheckedTreeNode) {
            when (val userObject = value.userObject) {
                is LogNodeDescriptor -> userObject.setTextPresentationForTextRenderer(textRenderer)
                else -> Logger.getInstance(LogSourcesTreeCellRenderer::class.java).error("Unknown userObject: $value")
            }
        }
    }

}
