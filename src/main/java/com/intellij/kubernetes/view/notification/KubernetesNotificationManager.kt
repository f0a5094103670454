/*
 * A project service that shows balloons in the "Kubernetes" notification group. It has info,
 * warning and error helpers, plus tryAndReport, which runs a block and turns an ordinary exception
 * into an info log entry and an error balloon.
 */
package com.intellij.kubernetes.view.notification

import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlin.coroutines.cancellation.CancellationException

/** Shows the plug-in's balloons; failures of user actions end up here instead of in the log. */
@Service(Service.Level.PROJECT)
class KubernetesNotificationManager(private val project: Project) {

  fun tryAndReport(block: () -> Unit) {
    try {
      block()
    }
    catch (e: CancellationException) {
      // CancellationException is an Exception, so this catch must come first; it lets coroutine
      // cancellation propagate instead of being reported as a failure.
      throw e
    }
    catch (e: Exception) {
      LOG.info("Action failed", e)
      reportRequestError(e)
    }
  }

  /**
   * When the exception has no localized message, the balloon shows the simple class name.
   */
  fun reportRequestError(e: Throwable) =
    notify(KubernetesBundle.message("notification.request.error.title"), e.localizedMessage ?: e.javaClass.simpleName, NotificationType.ERROR)

  fun reportWarning(message: String, title: String) = notify(title, message, NotificationType.WARNING)

  fun reportError(message: String, title: String) = notify(title, message, NotificationType.ERROR)

  fun reportInfo(message: String, title: String) = notify(title, message, NotificationType.INFORMATION)

  /**
   * The public helpers take (message, title) but pass them here as (title, content).
   */
  private fun notify(title: String, content: String, type: NotificationType) =
    Notification(GROUP_ID, title, content, type).notify(project)

  companion object {
    private val LOG = logger<KubernetesNotificationManager>()
    const val GROUP_ID = "Kubernetes"

    @JvmStatic
    fun getInstance(project: Project): KubernetesNotificationManager = project.service()
  }
}
