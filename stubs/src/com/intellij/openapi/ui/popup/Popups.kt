// Stand-in for the IDE host API: popups; a list popup is a small undecorated window with a list (printed, and answered with -Dhost.dialogs=ok).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.openapi.ui.HostAutomation
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Component
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.Timer

/** One level of a popup: what it shows and what happens on a choice. */
interface PopupStep<T> {
  val title: String?

  /** Called with the chosen value; returns the next step to show, or [FINAL_CHOICE] to close. */
  fun onChosen(selectedValue: T?, finalChoice: Boolean): PopupStep<*>?

  /** Called when the popup closes without a choice. */
  fun canceled()

  companion object {
    val FINAL_CHOICE: PopupStep<*>? = null
  }
}

interface ListPopupStep<T> : PopupStep<T> {
  val values: List<T>

  fun getTextFor(value: T): String
}

interface JBPopup {
  val isVisible: Boolean

  fun showUnderneathOf(component: Component)

  fun showInBestPositionFor(dataContext: DataContext)

  fun showInBestPositionFor(editor: Editor)

  fun showInFocusCenter()

  fun show(point: RelativePoint)

  fun cancel()

  /** [listener] hears when the popup is shown and when it closes, however that happens. */
  fun addListener(listener: JBPopupListener)
}

interface ListPopup : JBPopup

class JBPopupFactory private constructor() {
  fun <T> createListPopup(step: ListPopupStep<T>, maxRowCount: Int = -1): ListPopup = ListPopupImpl(step, maxRowCount)

  enum class ActionSelectionAid { SPEEDSEARCH }

  /** The group's actions in a list; the chosen one runs in [dataContext]. */
  fun createActionGroupPopup(title: String?, group: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid, showDisabled: Boolean): ListPopup =
    createListPopup(object : BaseListPopupStep<AnAction>(title, group.getChildren(null).filter { it !is Separator }) {
      override fun getTextFor(value: AnAction): String = value.templatePresentation.text ?: value.toString()
      override fun onChosen(selectedValue: AnAction?, finalChoice: Boolean): PopupStep<*>? {
        selectedValue?.actionPerformed(AnActionEvent.createEvent(selectedValue, dataContext, ActionPlaces.POPUP))
        return FINAL_CHOICE
      }
    })

  fun createComponentPopupBuilder(content: JComponent, preferredFocusedComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content, preferredFocusedComponent)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}

/** What both popups share: placement, listeners, and a framed undecorated window that a click elsewhere closes. */
internal abstract class PopupWindow : JBPopup {
  protected val listeners = mutableListOf<JBPopupListener>()
  protected var window: JDialog? = null
  private var done = false
  protected abstract val title: String

  override val isVisible: Boolean get() = window?.isVisible == true

  override fun showUnderneathOf(component: Component) =
    show { if (component.isShowing) component.locationOnScreen.apply { y += component.height } else null }

  // The stand-in's data context and editor know no component, so the popup opens at the mouse.
  override fun showInBestPositionFor(dataContext: DataContext) = show { MouseInfo.getPointerInfo()?.location }

  override fun showInBestPositionFor(editor: Editor) = showInBestPositionFor(DataContext { null })

  override fun showInFocusCenter() = show { null }

  override fun show(point: RelativePoint) = show { point.screenPoint }

  override fun addListener(listener: JBPopupListener) {
    listeners += listener
  }

  /** Shows the popup at the point [location] gives (centred when null). */
  protected abstract fun show(location: () -> Point?)

  /** Closes once: disposes the window, then tells the listeners; false when it was closed already. */
  protected fun close(): Boolean {
    if (done) return false
    done = true
    window?.dispose()
    listeners.forEach { it.onClosed(LightweightWindowEvent(this)) }
    return true
  }

  /** Opens [content] under the title in an undecorated window at [location]. */
  protected fun open(content: JComponent, location: () -> Point?, focusable: Boolean, closeOnDeactivate: Boolean): JDialog {
    val panel = JPanel(BorderLayout())
    panel.border = BorderFactory.createLineBorder(java.awt.Color.GRAY)
    if (title.isNotEmpty()) panel.add(JLabel(title).apply { border = BorderFactory.createEmptyBorder(3, 6, 3, 6) }, BorderLayout.NORTH)
    panel.add(content, BorderLayout.CENTER)
    val dialog = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)
    dialog.isUndecorated = true
    dialog.focusableWindowState = focusable
    dialog.contentPane = panel
    dialog.pack()
    val point = location()
    if (point == null) dialog.setLocationRelativeTo(dialog.owner?.takeIf { it.isShowing }) else dialog.location = point
    dialog.addWindowListener(object : WindowAdapter() {
      // A click elsewhere takes the focus away, which closes it.
      override fun windowDeactivated(e: WindowEvent) {
        if (closeOnDeactivate && !HostAutomation.answersDialogs) cancel()
      }
    })
    window = dialog
    dialog.isVisible = true
    return dialog
  }
}

private class ListPopupImpl<T>(private val step: ListPopupStep<T>, private val maxRowCount: Int) : PopupWindow(), ListPopup {
  override val title: String get() = step.title ?: ""

  override fun cancel() {
    if (close()) step.canceled()
  }

  private fun choose(index: Int) {
    if (index !in step.values.indices) return cancel()
    val value = step.values[index]
    val where = window?.location
    if (!close()) return
    println("popup '$title' chose: ${step.getTextFor(value)}")
    val next = step.onChosen(value, true)
    if (next is ListPopupStep<*>) ListPopupImpl(next, maxRowCount).show { where }
  }

  override fun show(location: () -> Point?) {
    if (!EventQueue.isDispatchThread()) return EventQueue.invokeLater { show(location) }
    val texts = step.values.map { step.getTextFor(it) }
    println("popup '$title': ${texts.joinToString(" | ")}")
    if (GraphicsEnvironment.isHeadless()) return if (HostAutomation.answersDialogs) choose(0) else cancel()

    val list = JList(texts.toTypedArray())
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    if (texts.isNotEmpty()) list.selectedIndex = 0
    list.visibleRowCount = texts.size.coerceIn(1, if (maxRowCount > 0) maxRowCount else 15)
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = list.locationToIndex(e.point)
        // Only a double click chooses here; IntelliJ's list popup chooses on a single click.
        if (e.clickCount == 2 && index >= 0 && list.getCellBounds(index, index).contains(e.point)) choose(index)
      }
    })

    val content = JScrollPane(list)
    bind(content, KeyEvent.VK_ENTER) { choose(list.selectedIndex) }
    bind(content, KeyEvent.VK_ESCAPE) { cancel() }

    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
    val dialog = open(content, location, focusable = true, closeOnDeactivate = true)
    list.requestFocusInWindow()
    val timer = Timer(300) {
      HostAutomation.screenshot(dialog, title.ifEmpty { "popup" })
      if (HostAutomation.answersDialogs) choose(0)
    }
    timer.isRepeats = false
    timer.start()
  }

  private fun bind(component: JComponent, key: Int, action: () -> Unit) {
    val name = "popup-$key"
    component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, 0), name)
    component.actionMap.put(name, object : AbstractAction() {
      override fun actionPerformed(e: java.awt.event.ActionEvent) = action()
    })
  }
}
