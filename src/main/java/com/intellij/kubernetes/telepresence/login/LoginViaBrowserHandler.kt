package com.intellij.kubernetes.telepresence.login

import com.intellij.ide.BrowserUtil
import com.intellij.kubernetes.api.ProcessFlowEvent
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** When telepresence asks for a login in the browser, offers to open its URL; declining calls [onCancel]. */
class LoginViaBrowserHandler(private val project: Project, private val coroutineScope: CoroutineScope, private val onCancel: () -> Unit) {
  /**
   * Never reset, so at most one prompt per handler: later URLs are ignored even after the first
   * prompt ended.
   */
  private var prompt: Job? = null

  fun handleEvent(event: ProcessFlowEvent) {
    when (event) {
      is ProcessFlowEvent.OnProcessOutput -> {
        val url = LOGIN_URL.find(event.processEvent.text)?.groupValues?.get(1) ?: return
        if (prompt != null) return
        prompt = coroutineScope.launch(Dispatchers.EDT) {
          val open = MessageDialogBuilder.okCancel(message("dialog.Telepresence.login.title"), message("dialog.Telepresence.login", url)).ask(project)
          // Any answer but OK calls onCancel.
          if (open) BrowserUtil.browse(url) else onCancel()
        }
      }
      // The scope waits for its children: a prompt nobody answered must not keep the connect from ending.
      is ProcessFlowEvent.OnProcessTerminated -> prompt?.cancel()
      else -> {}
    }
  }

  private companion object {
    /**
     * The URL runs up to the next whitespace.
     */
    val LOGIN_URL = Regex("""please access this URL: (\S+)""")
  }
}
