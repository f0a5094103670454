// Stand-in for the IDE host API: the feedback dialog made of blocks; on OK it logs its report as JSON.
package com.intellij.platform.feedback.dialog

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface SystemDataJsonSerializable

data class CommonFeedbackSystemData(val os: String, val javaVersion: String) : SystemDataJsonSerializable {
  companion object {
    /**
     * Here the system data is only the OS name and Java version; the host's record also describes
     * the machine and the IDE.
     */
    fun getCurrentData() = CommonFeedbackSystemData(System.getProperty("os.name"), System.getProperty("java.version"))
  }
}

fun showFeedbackSystemInfoDialog(project: Project?, data: CommonFeedbackSystemData) = Messages.showInfoMessage(project, data.toString(), "System Information")

/** Subclasses set their blocks, then call [init], which lays them out. */
abstract class BlockBasedFeedbackDialog<T : SystemDataJsonSerializable>(protected val myProject: Project?, forTest: Boolean) : DialogWrapper(myProject) {
  protected open val myFeedbackJsonVersion: Int = 1
  protected abstract val myFeedbackReportId: String
  protected abstract val mySystemInfoData: T
  protected abstract val myShowFeedbackSystemInfoDialog: () -> Unit
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>

  override fun init() {
    title = myTitle
    super.init()
  }

  override fun createCenterPanel(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    myBlocks.forEach { add(it.component) }
  }

  override fun doValidateAll(): List<ValidationInfo> = myBlocks.mapNotNull { it.validate() }

  // This stub prints the report to standard output, while the host's dialog sends it on.
  override fun doOKAction() {
    val answers = myBlocks.fold(mapOf<String, Any?>()) { all, block -> all + block.answers() }
    println("feedback report: " + Gson().toJson(mapOf("format_version" to myFeedbackJsonVersion, "id" to myFeedbackReportId,
                                                       "answers" to answers, "system_info" to mySystemInfoData)))
    super.doOKAction()
  }
}

abstract class BlockBasedFeedbackDialogWithEmail<T : SystemDataJsonSerializable>(project: Project?, forTest: Boolean) :
  BlockBasedFeedbackDialog<T>(project, forTest) {
  protected abstract val zendeskTicketTitle: String
  protected abstract val zendeskFeedbackType: String
}
