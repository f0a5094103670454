/*
 * Registers the Kubernetes debugging survey as an in-IDE survey, with its behaviour defined by
 * DebugInKubernetesFeedbackSurveyConfig.
 */
package com.intellij.kubernetes.survey

import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.platform.feedback.InIdeFeedbackSurveyType

internal class DebugInKubernetesFeedbackSurvey: FeedbackSurvey() {
  override val feedbackSurveyType: InIdeFeedbackSurveyType<DebugInKubernetesFeedbackSurveyConfig> =
    InIdeFeedbackSurveyType(DebugInKubernetesFeedbackSurveyConfig())
}
