/*
 * Defines the Kubernetes debugging survey dialog by overriding the settings of a block-based
 * feedback dialog with an email field: a report id, a lazily gathered system-info payload with a
 * viewer for it, the titles and the ordered list of question blocks. Kotlin runs property
 * initializers and init blocks in declaration order, so every override is assigned before the
 * closing init block calls init(), which is where the base dialog consumes these values.
 */
package com.intellij.kubernetes.survey

import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialogWithEmail
import com.intellij.platform.feedback.dialog.CommonFeedbackSystemData
import com.intellij.platform.feedback.dialog.showFeedbackSystemInfoDialog
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock

class DebugInKubernetesFeedbackDialog(project: Project?, forTest: Boolean) : BlockBasedFeedbackDialogWithEmail<CommonFeedbackSystemData>(project, forTest) {
  /**
   * Adding zero keeps the base class's JSON version, so this report is versioned the same as the
   * base format.
   */
  override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 0

  override val myFeedbackReportId = "debug_in_kubernetes_feedback"

  /**
   * The system data is collected only on first access, and that one instance is reused by both the
   * report and the viewer below.
   */
  override val mySystemInfoData: CommonFeedbackSystemData by lazy { CommonFeedbackSystemData.getCurrentData() }

  /**
   * Opens the platform's system-info viewer for the current project, showing the same data that
   * goes into the report.
   */
  override val myShowFeedbackSystemInfoDialog: () -> Unit = {
    showFeedbackSystemInfoDialog(myProject, mySystemInfoData)
  }

  /**
   * The ticket title and the feedback type share the same literal text.
   */
  override val zendeskTicketTitle = "Debug in Kubernetes Feedback"

  override val zendeskFeedbackType: String = "Debug in Kubernetes Feedback"

  override val myTitle = KubernetesBundle.message("debug.in.kubernetes.survey.dialog.top.title")

  /**
   * Blocks appear in the dialog in list order; each block's second string argument is the key
   * under which its answer is stored in the report. Only the two checkbox groups get an extra
   * free-text choice through addOtherTextField and are marked with requireAnswer; the rating and
   * the two text areas are not marked.
   */
  override val myBlocks: List<FeedbackBlock> = listOf(
    TopLabelBlock(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.top.level.label")),
    
    RatingBlock(
      KubernetesBundle.message("debug.in.kubernetes.survey.dialog.rate.label"),
      "rating"
    ),
    
    CheckBoxGroupBlock(
      KubernetesBundle.message("debug.in.kubernetes.survey.dialog.challenges.label"),
      listOf(
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.challenges.item.1.label"), "reliable_connection"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.challenges.item.2.label"), "network_latency"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.challenges.item.3.label"), "environment_configuration"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.challenges.item.4.label"), "limited_tool_support"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.challenges.item.5.label"), "stability")
      ),
      "challenges"
    ).addOtherTextField().requireAnswer(),
    
    CheckBoxGroupBlock(
      KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.label"),
      listOf(
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.item.1.label"), "telepresence"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.item.2.label"), "mirrord"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.item.3.label"), "kubectl_port_forwarding"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.item.4.label"), "remote_development_tools"),
        CheckBoxItemData(KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.item.5.label"), "ssh_into_pods_directly")
      ),
      "used_tools_for_debug"
    ).addOtherTextField().requireAnswer(),
    
    TextAreaBlock(
      KubernetesBundle.message("debug.in.kubernetes.survey.dialog.tools.and.features.to.support.label"),
      "tools_and_features_to_support"
    ),
    
    TextAreaBlock(
      KubernetesBundle.message("debug.in.kubernetes.survey.dialog.custom.comment.label"),
      "custom_comment"
    )
  )

  /**
   * Must remain after all the property overrides above, otherwise init() would read uninitialized
   * values.
   */
  init {
    init()
  }
}
