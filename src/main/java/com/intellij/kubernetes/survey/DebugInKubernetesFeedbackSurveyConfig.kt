/*
 * Configures when and how the Kubernetes debugging survey is offered: it sets the survey id and
 * collection limits, gates display on a flag from DebugInKubernetesSurveyStore, and builds both
 * the request notification and the feedback dialog. Neither the dialog closing with OK nor the
 * notification being shown changes any state here.
 */
package com.intellij.kubernetes.survey

import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.InIdeFeedbackSurveyConfig
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import kotlinx.datetime.LocalDate

class DebugInKubernetesFeedbackSurveyConfig : InIdeFeedbackSurveyConfig {

  override val surveyId: String = "debug_in_kubernetes_survey"

  override val lastDayOfFeedbackCollection: LocalDate = LocalDate(2099, 1, 1)

  override val requireIdeEAP: Boolean = false

  /**
   * No IDE check applies; together with requireIdeEAP being false, this allows release builds as
   * well.
   */
  override fun checkIdeIsSuitable(): Boolean {
    return true
  }

  /**
   * The store's isCanBeShown flag is the only project-level condition.
   */
  override fun checkExtraConditionSatisfied(project: Project): Boolean {
    return DebugInKubernetesSurveyStore.getInstance().isCanBeShown
  }

  override fun updateStateAfterDialogClosedOk(project: Project) {
  }

  override fun createFeedbackDialog(project: Project, forTest: Boolean): BlockBasedFeedbackDialog<out SystemDataJsonSerializable> {
    return DebugInKubernetesFeedbackDialog(project, forTest)
  }

  override fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification {
    // Silences the capitalization inspection for the notification title taken from the bundle.
    @Suppress("DialogTitleCapitalization")
    return RequestFeedbackNotification(
      "Feedback In IDE",
      KubernetesBundle.message("debug.in.kubernetes.survey.notification.request.title"),
      KubernetesBundle.message("debug.in.kubernetes.survey.notification.request.content")
    )
  }

  override fun updateStateAfterNotificationShowed(project: Project) {
  }
}
