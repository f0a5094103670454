// Stand-in for the IDE host API: in-IDE feedback surveys, their request notification and their block-based dialogs.
package com.intellij.platform.feedback

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostAutomation
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import javax.swing.SwingUtilities

interface InIdeFeedbackSurveyConfig {
  val surveyId: String
  val lastDayOfFeedbackCollection: kotlinx.datetime.LocalDate
  val requireIdeEAP: Boolean

  fun checkIdeIsSuitable(): Boolean
  fun checkExtraConditionSatisfied(project: Project): Boolean
  fun updateStateAfterDialogClosedOk(project: Project)
  fun createFeedbackDialog(project: Project, forTest: Boolean): BlockBasedFeedbackDialog<out SystemDataJsonSerializable>
  fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification
  fun updateStateAfterNotificationShowed(project: Project)
}

class InIdeFeedbackSurveyType<T : InIdeFeedbackSurveyConfig>(val config: T)

/** Registered in plugin.xml; the host offers it when the IDE is idle. */
abstract class FeedbackSurvey {
  abstract val feedbackSurveyType: InIdeFeedbackSurveyType<*>

  /** The request to take part; "Respond" opens the dialog (in unattended runs it is clicked). */
  fun showNotification(project: Project, forceShowNotification: Boolean = false) {
    val config = feedbackSurveyType.config
    if (!forceShowNotification && !isSuitable(config, project)) return
    shown += config.surveyId
    config.createNotification(project, false).notify(project)
    config.updateStateAfterNotificationShowed(project)
    if (HostAutomation.answersDialogs) SwingUtilities.invokeLater {
      if (config.createFeedbackDialog(project, false).showAndGet()) config.updateStateAfterDialogClosedOk(project)
    }
  }

  // The stand-in host is a release build, and offers a survey once a run.
  private fun isSuitable(config: InIdeFeedbackSurveyConfig, project: Project) =
    config.surveyId !in shown && !config.requireIdeEAP && config.lastDayOfFeedbackCollection >= Clock.System.todayIn(TimeZone.currentSystemDefault()) &&
    config.checkIdeIsSuitable() && config.checkExtraConditionSatisfied(project)

  companion object {
    private val shown = mutableSetOf<String>()
    private val IDLE_SURVEYS = ExtensionPointName<FeedbackSurvey>("com.intellij.feedback.idleFeedbackSurvey")

    /** What the host does when the IDE becomes idle. */
    fun onIdle(project: Project) = IDLE_SURVEYS.extensionList.forEach { it.showNotification(project) }
  }
}
