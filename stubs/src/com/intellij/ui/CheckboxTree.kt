// Stand-in for the IDE host API: a JTree whose nodes carry check boxes (click or space toggles; children and parents follow its policy).
package com.intellij.ui

import com.intellij.openapi.ui.HostAutomation
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer

open class CheckedTreeNode(userObject: Any? = null) : DefaultMutableTreeNode(userObject) {
  var isChecked: Boolean = true
  var isEnabled: Boolean = true
}

interface CheckboxTreeListener {
  fun nodeStateChanged(node: CheckedTreeNode) {}
}

/** Only holds the check policy here; the tree is [CheckboxTree]. */
abstract class CheckboxTreeBase private constructor() {
  class CheckPolicy(
    val checkChildrenWithCheckedParent: Boolean,
    val uncheckChildrenWithUncheckedParent: Boolean,
    val checkParentWithCheckedChild: Boolean,
    val uncheckParentWithUncheckedChild: Boolean
  )
}

open class CheckboxTree(
  private val renderer: CheckboxTreeCellRenderer,
  root: CheckedTreeNode,
  private val policy: CheckboxTreeBase.CheckPolicy = CheckboxTreeBase.CheckPolicy(true, true, false, false)
) : JTree(root) {
  private val listeners = CopyOnWriteArrayList<CheckboxTreeListener>()
  private var shown = false

  init {
    // The setters, not JTree's protected fields of the same names, so the tree's UI hears of it.
    setCellRenderer(renderer)
    setShowsRootHandles(true)
    addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        val row = getRowForLocation(e.x, e.y)
        if (row < 0) return
        // Only a click on the check box toggles it.
        val bounds = getRowBounds(row)
        if (e.x < bounds.x + renderer.checkbox.preferredSize.width) toggle(getPathForRow(row).lastPathComponent)
      }
    })
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode != KeyEvent.VK_SPACE) return
        selectionPaths?.forEach { toggle(it.lastPathComponent) }
        e.consume()
      }
    })
    // Only this stub checks nodes by itself, and only in unattended runs.
    checkNamedNodes()
  }

  // Again once shown: nodes may have been added since.
  override fun addNotify() {
    super.addNotify()
    if (!shown) checkNamedNodes()
    shown = true
  }

  /** Unattended runs check the nodes whose text starts with a name in -Dhost.check. */
  private fun checkNamedNodes() {
    val names = System.getProperty("host.check")?.takeIf { HostAutomation.answersDialogs }?.split(',') ?: return
    (model.root as? CheckedTreeNode)?.depthFirstEnumeration()?.asSequence()?.filterIsInstance<CheckedTreeNode>()?.toList()
      ?.filter { node -> names.any { node.userObject?.toString()?.startsWith(it) == true || shownText(node).startsWith(it) } }
      ?.forEach { setNodeState(it, true) }
  }

  private fun shownText(node: CheckedTreeNode): String {
    renderer.getTreeCellRendererComponent(this, node, false, false, node.isLeaf, 0, false)
    return renderer.textRenderer.toString()
  }

  fun addCheckboxTreeListener(listener: CheckboxTreeListener) {
    listeners += listener
  }

  private fun toggle(node: Any?) {
    if (node is CheckedTreeNode && node.isEnabled) setNodeState(node, !node.isChecked)
  }

  /**
   * Checks or unchecks [node]; as the policy says, its children follow, and its parents become checked when all their
   * children are and unchecked when none is. Then tells the listeners of each node that changed.
   */
  fun setNodeState(node: CheckedTreeNode, checked: Boolean) {
    val changed = mutableListOf<CheckedTreeNode>()
    fun mark(current: CheckedTreeNode, value: Boolean) {
      if (current.isChecked != value) {
        current.isChecked = value
        changed += current
      }
    }
    fun set(current: CheckedTreeNode) {
      mark(current, checked)
      if (if (checked) policy.checkChildrenWithCheckedParent else policy.uncheckChildrenWithUncheckedParent) {
        current.children().asSequence().filterIsInstance<CheckedTreeNode>().forEach { set(it) }
      }
    }
    set(node)
    var parent = node.parent as? CheckedTreeNode
    while (parent != null) {
      val children = parent.children().asSequence().filterIsInstance<CheckedTreeNode>().toList()
      if (policy.checkParentWithCheckedChild && children.all { it.isChecked }) mark(parent, true)
      if (policy.uncheckParentWithUncheckedChild && children.none { it.isChecked }) mark(parent, false)
      parent = parent.parent as? CheckedTreeNode
    }
    changed.forEach { n -> listeners.forEach { it.nodeStateChanged(n) } }
    repaint()
  }

  /** Draws a node as its check box and [textRenderer], which [customizeRenderer] fills. */
  open class CheckboxTreeCellRenderer : JPanel(BorderLayout()), TreeCellRenderer {
    val checkbox = JCheckBox()
    val textRenderer = ColoredTreeCellRenderer()

    init {
      isOpaque = false
      checkbox.isOpaque = false
      add(checkbox, BorderLayout.WEST)
      add(textRenderer, BorderLayout.CENTER)
    }

    override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean,
                                              row: Int, hasFocus: Boolean): Component {
      textRenderer.clear()
      checkbox.isVisible = value is CheckedTreeNode
      if (value is CheckedTreeNode) {
        checkbox.isSelected = value.isChecked
        checkbox.isEnabled = value.isEnabled
      }
      textRenderer.isOpaque = selected
      textRenderer.background = UIManager.getColor("Tree.selectionBackground")
      textRenderer.foreground = UIManager.getColor(if (selected) "Tree.selectionForeground" else "Tree.textForeground")
      customizeRenderer(tree, value ?: "", selected, expanded, leaf, row, hasFocus)
      return this
    }

    open fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int,
                               hasFocus: Boolean) {}
  }
}
