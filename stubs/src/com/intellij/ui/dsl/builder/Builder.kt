// Stand-in for the IDE host API: the Kotlin UI DSL subset, building real Swing panels (rows on a grid).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

sealed interface Align
enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }
enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }

enum class LabelPosition { LEFT, TOP }

class ValidationInfoBuilder(val component: JComponent) {
  fun error(message: String): ValidationInfo = ValidationInfo(message, component)
  /**
   * This gives the same result as error; the real builder marks the result as a warning.
   */
  fun warning(message: String): ValidationInfo = ValidationInfo(message, component)
}

class Cell<out T : JComponent> internal constructor(val component: T, private val root: DialogPanel) {
  internal var fillX = false
  internal var fillY = false
  internal var topLabel: String? = null

  fun align(align: Align): Cell<T> = apply {
    // Only the FILL values take effect here; the real DSL also honours LEFT, CENTER, RIGHT, TOP
    // and BOTTOM.
    when (align) {
      AlignX.FILL -> fillX = true
      AlignY.FILL -> fillY = true
      else -> {}
    }
  }

  /**
   * The position is ignored here, so the label always goes above the cell, unlike the real DSL,
   * which puts a LEFT label beside the cell.
   */
  fun label(text: String, position: LabelPosition = LabelPosition.LEFT): Cell<T> = apply { topLabel = text }

  fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
    root.validationsOnApply += { ValidationInfoBuilder(component).callback(component) }
  }

  fun onApply(callback: () -> Unit): Cell<T> = apply { root.applyCallbacks += callback }
  fun onReset(callback: () -> Unit): Cell<T> = apply { root.resetCallbacks += callback }
  fun onIsModified(callback: () -> Boolean): Cell<T> = apply { root.isModifiedCallbacks += callback }

  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }
  fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }
}

class Row internal constructor(private val label: String?, private val root: DialogPanel) {
  internal val cells = mutableListOf<Cell<JComponent>>()
  internal var resizable = false

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, root).also { cells += it }

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun resizableRow(): Row = apply { resizable = true }

  internal fun layoutInto(panel: JPanel, y: Int) {
    val c = GridBagConstraints().apply { gridy = y; insets = Insets(3, 3, 3, 3); anchor = GridBagConstraints.WEST }
    if (label != null) {
      c.gridx = 0
      panel.add(JLabel(label), c)
    }
    cells.forEachIndexed { index, cell ->
      c.gridx = index + 1
      c.gridwidth = if (index == cells.lastIndex) GridBagConstraints.REMAINDER else 1
      c.weightx = if (cell.fillX) 1.0 else 0.0
      c.weighty = if (resizable || cell.fillY) 1.0 else 0.0
      c.fill = when {
        cell.fillX && cell.fillY -> GridBagConstraints.BOTH
        cell.fillX -> GridBagConstraints.HORIZONTAL
        cell.fillY -> GridBagConstraints.VERTICAL
        else -> GridBagConstraints.NONE
      }
      val shown = cell.topLabel?.let { text ->
        JPanel(BorderLayout()).apply { add(JLabel(text), BorderLayout.NORTH); add(cell.component, BorderLayout.CENTER) }
      } ?: cell.component
      panel.add(shown, c)
    }
  }
}

open class Panel internal constructor(internal val root: DialogPanel, internal val target: JPanel) {
  private var rows = 0

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(label, root)
    row.init()
    row.layoutInto(target, rows++)
    return row
  }

  fun group(title: String? = null, init: Panel.() -> Unit): Row {
    val box = JPanel(GridBagLayout())
    box.border = BorderFactory.createTitledBorder(title ?: "")
    Panel(root, box).init()
    return row { cell(box).align(AlignX.FILL) }
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val root = DialogPanel(GridBagLayout())
  Panel(root, root).init()
  return root
}
