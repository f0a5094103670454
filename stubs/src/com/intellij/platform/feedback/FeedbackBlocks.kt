// Stand-in for the IDE host API: the blocks of a feedback dialog. In unattended runs -Dhost.check=<labels> checks boxes.
package com.intellij.platform.feedback.dialog.uiBlocks

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

abstract class FeedbackBlock {
  internal abstract val component: JComponent
  internal open fun validate(): ValidationInfo? = null
  internal open fun answers(): Map<String, Any?> = emptyMap()
}

private fun column(vararg components: JComponent) = JPanel().apply {
  layout = BoxLayout(this, BoxLayout.Y_AXIS)
  components.forEach { add(it) }
}

class TopLabelBlock(text: String) : FeedbackBlock() {
  override val component: JComponent = JLabel(text)
}

/**
 * The rating here is a combo box of 1 to 5 with a blank first entry, which answers null, where the
 * host's block shows a row of stars.
 */
class RatingBlock(label: String, private val jsonId: String) : FeedbackBlock() {
  private val rating = JComboBox(arrayOf("", "1", "2", "3", "4", "5"))
  override val component: JComponent = column(JLabel(label), rating)
  override fun answers() = mapOf(jsonId to (rating.selectedItem as String).toIntOrNull())
}

class CheckBoxItemData(val label: String, val jsonId: String)

class CheckBoxGroupBlock(private val label: String, private val items: List<CheckBoxItemData>, private val jsonId: String) : FeedbackBlock() {
  private val checked = System.getProperty("host.check")?.split(',').orEmpty()
  private val boxes = items.map { item -> JCheckBox(item.label, checked.any { it.isNotEmpty() && item.label.startsWith(it) }) }
  private var other: JTextField? = null
  private var required = false

  fun addOtherTextField(): CheckBoxGroupBlock = apply { other = JTextField() }
  fun requireAnswer(): CheckBoxGroupBlock = apply { required = true }

  override val component: JComponent by lazy { column(JLabel(label), *boxes.toTypedArray(), *listOfNotNull(other).toTypedArray()) }

  override fun validate(): ValidationInfo? =
    if (required && boxes.none { it.isSelected } && other?.text.isNullOrBlank()) ValidationInfo("$label: choose at least one", component) else null

  override fun answers() = mapOf(jsonId to items.zip(boxes).associate { (item, box) -> item.jsonId to box.isSelected } + ("other" to other?.text))
}

class TextAreaBlock(label: String, private val jsonId: String) : FeedbackBlock() {
  private val text = JTextArea(3, 40)
  override val component: JComponent = column(JLabel(label), text)
  override fun answers() = mapOf(jsonId to text.text)
}
