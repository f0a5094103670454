/*
 * Edits a log highlighting pattern's foreground color through a color chooser popup rather than an
 * in-cell editor; starting an edit returns a hidden empty label, and the popup callback writes the
 * chosen color into the table.
 */
package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.api.settings.LogHighlightingPattern
import com.intellij.ui.ColorChooserService
import com.intellij.ui.JBColor
import com.intellij.util.ui.StartupUiUtil
import java.awt.Color
import java.awt.Component
import javax.swing.AbstractCellEditor
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.TableCellEditor

internal class LogPatternTableCellEditor : AbstractCellEditor(), TableCellEditor {

  private var originalPattern: LogHighlightingPattern? = null
  private var selectedColor: JBColor? = null

  override fun getTableCellEditorComponent(
    table: JTable,
    value: Any?,
    isSelected: Boolean,
    row: Int,
    column: Int
  ): Component {
    if (value is LogHighlightingPattern) {
      originalPattern = value
      // Cleared so a color picked in an earlier edit is not returned for this one.
      selectedColor = null
      val color = JBColor(value.fgRgb, value.fgRgbDark)
      ColorChooserService.instance.showPopup(null, color, { selectedColor: Color, _: Any? ->
        // only the color of the current theme is replaced
        val copy = if (StartupUiUtil.isDarkTheme) {
          value.copy(fgRgbDark = selectedColor.rgb)
        }
        else {
          value.copy(fgRgb = selectedColor.rgb)
        }
        this.selectedColor = JBColor(copy.fgRgb, copy.fgRgbDark)
        table.setValueAt(this.selectedColor, row, column)
      }, null)
    }
    return JLabel("").apply {
      isVisible = false
    }
  }

  /**
   * Falls back to the pattern's unchanged colors when nothing was picked, and to black only when
   * no pattern was edited.
   */
  override fun getCellEditorValue(): JBColor =
    selectedColor
    ?: originalPattern?.let { JBColor(it.fgRgb, it.fgRgbDark) }
    ?: JBColor.BLACK
}
