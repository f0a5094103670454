// Stand-in for the IDE host API: a table in a scroll pane with Add/Remove/Edit buttons above it.
package com.intellij.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable

/** The action behind a toolbar button. */
abstract class AnActionButton(text: String? = null) : AnAction(text)

fun interface AnActionButtonRunnable {
  fun run(button: AnActionButton?)
}

class ToolbarDecorator private constructor(private val table: JTable) {
  private var addAction: AnActionButtonRunnable? = null
  private var removeAction: AnActionButtonRunnable? = null
  private var editAction: AnActionButtonRunnable? = null

  /** The stand-in has no up/down buttons. */
  fun disableUpDownActions(): ToolbarDecorator = this

  fun setAddAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { addAction = action }

  fun setRemoveAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { removeAction = action }

  fun setEditAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { editAction = action }

  /**
   * The buttons here are plain JButtons labelled Add, Remove and Edit, and a button is made only
   * for an action that was set; the IDE's decorator builds an icon toolbar instead.
   */
  fun createPanel(): JPanel {
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
    val needSelection = mutableListOf<JButton>()
    fun button(text: String, runnable: AnActionButtonRunnable?, onSelection: Boolean) {
      if (runnable == null) return
      val action = object : AnActionButton(text) {
        override fun actionPerformed(e: AnActionEvent) = runnable.run(this)
      }
      val button = JButton(text)
      button.addActionListener { runnable.run(action) }
      buttons.add(button)
      if (onSelection) needSelection += button
    }
    button("Add", addAction, false)
    button("Remove", removeAction, true)
    button("Edit", editAction, true)
    // Remove and Edit work on the selected rows.
    fun update() = needSelection.forEach { it.isEnabled = table.selectedRowCount > 0 }
    table.selectionModel.addListSelectionListener { update() }
    update()

    val panel = JPanel(BorderLayout())
    panel.add(buttons, BorderLayout.NORTH)
    panel.add(JScrollPane(table), BorderLayout.CENTER)
    return panel
  }

  companion object {
    @JvmStatic
    fun createDecorator(table: JTable): ToolbarDecorator = ToolbarDecorator(table)
  }
}
