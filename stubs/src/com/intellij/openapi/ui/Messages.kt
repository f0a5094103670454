// Stand-in for the IDE host API: message boxes (JOptionPane; answered and printed with -Dhost.dialogs=ok).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1

  /**
   * Unlike the IDE's message boxes, this stub prints every message, ignores any project argument
   * and, under -Dhost.dialogs=ok, returns 0 (OK or Yes) without showing anything.
   */
  internal fun show(title: String?, message: String, type: Int, options: Array<String>? = null): Int {
    println("message '${title ?: ""}': $message")
    if (HostAutomation.answersDialogs) return 0
    return if (options == null) {
      JOptionPane.showMessageDialog(null, message, title, type); OK
    }
    else JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, type, null, options, options[0])
  }

  @JvmStatic
  fun showErrorDialog(message: String, title: String) { show(title, message, JOptionPane.ERROR_MESSAGE) }

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String, title: String) { show(title, message, JOptionPane.ERROR_MESSAGE) }

  @JvmStatic
  fun showInfoMessage(message: String, title: String) { show(title, message, JOptionPane.INFORMATION_MESSAGE) }

  @JvmStatic
  fun showInfoMessage(project: Project?, message: String, title: String) { show(title, message, JOptionPane.INFORMATION_MESSAGE) }
}

/** A question dialog: `okCancel(title, message).yesText(..).ask(project)`. */
class MessageDialogBuilder private constructor(private val title: String, private val message: String,
                                                private var yes: String, private var no: String) {
  fun yesText(text: String): MessageDialogBuilder = apply { yes = text }

  fun ask(project: Project?): Boolean = Messages.show(title, message, JOptionPane.QUESTION_MESSAGE, arrayOf(yes, no)) == 0

  companion object {
    @JvmStatic fun okCancel(title: String, message: String) = MessageDialogBuilder(title, message, "OK", "Cancel")
  }
}
