// Stand-in for the IDE host API: a popup showing a component in a small undecorated window (with -Dhost.dialogs=ok it unchecks the boxes named in -Dhost.uncheck and closes).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.HostAutomation
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.Timer

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}

  fun onClosed(event: LightweightWindowEvent) {}
}

class LightweightWindowEvent(val popup: JBPopup)

/** Collects the options, then [createPopup]. */
class ComponentPopupBuilder internal constructor(private val content: JComponent, private val focus: JComponent?) {
  private var title = ""
  private var focusable = false
  private var cancelOnClickOutside = true
  private var cancelKeyEnabled = true

  fun setTitle(title: String?) = apply { this.title = title ?: "" }
  /**
   * Only ever turns focus on, so a later false keeps an earlier true, and setRequestFocus feeds
   * the same flag; the IDE's builder keeps focusable and request-focus as separate settings that
   * each call overwrites.
   */
  fun setFocusable(focusable: Boolean) = apply { this.focusable = this.focusable || focusable }
  fun setRequestFocus(requestFocus: Boolean) = setFocusable(requestFocus)
  /**
   * This setter and those for cancel-on-other-window and modal context ignore their argument in
   * this stub and return the builder unchanged, while the IDE's builder records each setting.
   */
  fun setMovable(movable: Boolean) = this
  fun setResizable(resizable: Boolean) = this
  fun setCancelOnClickOutside(cancel: Boolean) = apply { cancelOnClickOutside = cancel }
  fun setCancelOnOtherWindowOpen(cancel: Boolean) = this
  fun setCancelKeyEnabled(enabled: Boolean) = apply { cancelKeyEnabled = enabled }
  fun setModalContext(modal: Boolean) = this

  fun createPopup(): JBPopup = ComponentPopup(content, focus, title, focusable, cancelOnClickOutside, cancelKeyEnabled)
}

private class ComponentPopup(
  val content: JComponent, val focus: JComponent?, private val popupTitle: String,
  val focusable: Boolean, val cancelOnClickOutside: Boolean, val cancelKeyEnabled: Boolean
) : PopupWindow() {
  override val title: String get() = popupTitle

  override fun cancel() {
    if (close()) println("popup '$title' closed: ${checkBoxes(content).joinToString(" | ") { (if (it.isSelected) "[x] " else "[ ] ") + it.text }}")
  }

  override fun show(location: () -> Point?) {
    if (!EventQueue.isDispatchThread()) return EventQueue.invokeLater { show(location) }
    println("popup '$title' shown")
    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
    if (GraphicsEnvironment.isHeadless()) return answer()

    val dialog = open(content, location, focusable, cancelOnClickOutside)
    if (cancelKeyEnabled) (dialog.contentPane as JComponent).registerKeyboardAction({ cancel() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
    if (focusable) focus?.requestFocusInWindow()
    // Once painted: a screenshot (if asked for), then the unattended answer.
    Timer(300) {
      HostAutomation.screenshot(dialog, title.ifEmpty { "popup" })
      if (HostAutomation.answersDialogs) answer()
    }.apply { isRepeats = false }.start()
  }

  /** The unattended answer: uncheck the boxes listed in -Dhost.uncheck, then close. */
  private fun answer() {
    if (!HostAutomation.answersDialogs) return cancel()
    val names = System.getProperty("host.uncheck")?.split(',')?.map { it.trim() }.orEmpty()
    checkBoxes(content).filter { it.isSelected && it.text in names }.forEach { it.doClick(0) }
    cancel()
  }

  private fun checkBoxes(component: Component): List<JCheckBox> = when (component) {
    is JCheckBox -> listOf(component)
    is Container -> component.components.flatMap { checkBoxes(it) }
    else -> emptyList()
  }
}
