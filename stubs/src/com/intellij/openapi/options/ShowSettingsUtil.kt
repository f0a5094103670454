// Stand-in for the IDE host API: opens a settings page registered in plugin.xml in a modal dialog with OK / Cancel / Apply / Reset.
package com.intellij.openapi.options

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.instantiate
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostAutomation
import java.awt.BorderLayout
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer

class ShowSettingsUtil private constructor() {
  /** Finds the page registered with `instance` = [configurableClass], makes it and shows it modally. */
  fun showSettingsDialog(project: Project?, configurableClass: Class<out Configurable>) {
    // Only projectConfigurable registrations are searched, unlike the IDE, which finds
    // applicationConfigurable pages too.
    val registered = PluginXml.extensions("com.intellij.projectConfigurable").any { it["instance"] == configurableClass.name }
    if (!registered) {
      LOG.warn("${configurableClass.name} is not registered as a projectConfigurable in plugin.xml")
      return
    }
    val configurable = instantiate(configurableClass, project) as Configurable
    // Only this one page is shown, unlike the IDE, whose settings dialog lists every page with
    // this one selected.
    open(project, configurable).show()
  }

  /** The page in a settings dialog that is built and reset but not shown: a program drives it through the result. */
  fun open(project: Project?, configurable: Configurable): SettingsDialog = onEdt { SettingsDialog(configurable) }

  companion object {
    private val LOG = Logger.getInstance(ShowSettingsUtil::class.java)
    private val instance = ShowSettingsUtil()

    @JvmStatic
    fun getInstance(): ShowSettingsUtil = instance
  }
}

/** A settings dialog around one page: OK applies if modified and closes, Apply applies, Reset resets. */
class SettingsDialog internal constructor(val configurable: Configurable) {
  val component: JComponent = configurable.createComponent() ?: JPanel()
  private val dialog = JDialog(null as java.awt.Frame?, "Settings: " + configurable.getDisplayName(), true)
  val window: Window get() = dialog

  init {
    configurable.reset()
    val content = JPanel(BorderLayout(8, 8))
    content.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    content.add(JScrollPane(component), BorderLayout.CENTER)
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    fun button(text: String, action: () -> Unit) = buttons.add(JButton(text).apply { addActionListener { action() } })
    button("Reset") { reset() }
    button("Apply") { apply() }
    button("Cancel") { close() }
    button("OK") { ok() }
    content.add(buttons, BorderLayout.SOUTH)
    dialog.contentPane = content
    dialog.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
    dialog.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = close()
    })
    dialog.pack()
    dialog.setLocationRelativeTo(null)
  }

  fun isModified(): Boolean = onEdt { configurable.isModified() }

  fun apply() = onEdt {
    configurable.apply()
    println("settings '${configurable.getDisplayName()}': applied")
  }

  fun reset() = onEdt { configurable.reset() }

  /** What OK does: apply when modified, then close. */
  fun ok() = onEdt {
    if (configurable.isModified()) apply()
    close()
  }

  fun close() = onEdt {
    if (!dialog.isDisplayable) return@onEdt
    dialog.isVisible = false
    dialog.dispose()
    configurable.disposeUIResources()
  }

  /** Shows the dialog modally; with -Dhost.dialogs=ok it is saved as a screenshot once painted and OK is pressed. */
  fun show() = onEdt {
    if (HostAutomation.answersDialogs) {
      Timer(300) {
        HostAutomation.screenshot(dialog, dialog.title)
        try { ok() } finally { close() }
      }.apply { isRepeats = false }.start()
    }
    dialog.isVisible = true
  }
}

private fun <T> onEdt(block: () -> T): T {
  if (EventQueue.isDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}
