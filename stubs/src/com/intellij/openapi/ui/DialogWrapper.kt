// Stand-in for the IDE host API: a real modal dialog with OK/Cancel, validation and a center panel.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import java.awt.Color

class ValidationInfo(val message: String, val component: JComponent? = null) {
  override fun toString(): String = message
}

/**
 * The project and canBeParent are ignored: the dialog has no owner window, whereas the host places
 * it over the project's frame.
 */
abstract class DialogWrapper protected constructor(project: Project?, canBeParent: Boolean = true) {
  private var initialized = false
  protected constructor(canBeParent: Boolean) : this(null, canBeParent)

  private val dialog = JDialog(null as java.awt.Frame?, true)
  private val errorLabel = JLabel().apply { foreground = Color.RED }
  private val okButton = JButton("OK")
  private val cancelButton = JButton("Cancel")
  private var centerPanel: JComponent? = null
  private val disposableRoot: Disposable = Disposer.newDisposable("DialogWrapper")
  var exitCode: Int = CANCEL_EXIT_CODE
    private set

  val disposable: Disposable get() = disposableRoot
  val rootPane: JRootPane get() = dialog.rootPane
  val contentPane: java.awt.Container get() = dialog.contentPane
  val window: java.awt.Window get() = dialog
  val isOK: Boolean get() = exitCode == OK_EXIT_CODE
  val isShowing: Boolean get() = dialog.isShowing

  var title: String?
    get() = dialog.title
    set(value) { dialog.title = value }

  var isOKActionEnabled: Boolean
    get() = okButton.isEnabled
    set(value) { okButton.isEnabled = value }

  fun setOKButtonText(text: String) { okButton.text = text }

  fun setErrorText(text: String?) { errorLabel.text = text ?: "" }

  protected abstract fun createCenterPanel(): JComponent?

  open fun getPreferredFocusedComponent(): JComponent? = null

  /** Checks the dialog on OK; a result keeps it open and shows the message. */
  protected open fun doValidate(): ValidationInfo? = null

  protected open fun doValidateAll(): List<ValidationInfo> =
    ((centerPanel as? DialogPanel)?.validateAll().orEmpty() + listOfNotNull(doValidate()))

  /**
   * Empty here, so problems appear only when OK is pressed, whereas the host keeps re-checking the
   * dialog while it is open and shows problems and the OK button's state as the user types.
   */
  protected fun initValidation() {}

  protected open fun init() {
    initialized = true
    val content = JPanel(BorderLayout(8, 8))
    content.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    centerPanel = createCenterPanel()
    centerPanel?.let { content.add(it, BorderLayout.CENTER) }
    val south = JPanel(BorderLayout())
    south.add(errorLabel, BorderLayout.CENTER)
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    buttons.add(okButton)
    buttons.add(cancelButton)
    south.add(buttons, BorderLayout.EAST)
    content.add(south, BorderLayout.SOUTH)
    dialog.contentPane = content
    okButton.addActionListener { performOKAction() }
    cancelButton.addActionListener { doCancelAction() }
    dialog.rootPane.defaultButton = okButton
    dialog.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
    dialog.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = doCancelAction()
    })
  }

  /** What the OK button does: validate, then [doOKAction] unless a problem is found. */
  fun performOKAction() {
    val problems = doValidateAll()
    if (problems.isNotEmpty()) {
      setErrorText(problems.first().message)
      println("dialog '${title}' stays open: ${problems.joinToString("; ")}")
      return
    }
    setErrorText(null)
    doOKAction()
  }

  protected open fun doOKAction() {
    (centerPanel as? DialogPanel)?.apply()
    close(OK_EXIT_CODE)
  }

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog.isVisible = false
    dialog.dispose()
    Disposer.dispose(disposableRoot)
  }

  open fun show() {
    if (!initialized) init()
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    getPreferredFocusedComponent()?.let { c -> SwingUtilities.invokeLater { c.requestFocusInWindow() } }
    if (HostAutomation.answersDialogs) {
      // Once painted: a screenshot, then OK; a dialog that refuses OK is cancelled so the run ends.
      val timer = Timer(300) {
        HostAutomation.screenshot(dialog, title ?: "dialog")
        performOKAction()
        if (dialog.isVisible) doCancelAction()
      }
      timer.isRepeats = false
      timer.start()
    }
    dialog.isVisible = true
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
