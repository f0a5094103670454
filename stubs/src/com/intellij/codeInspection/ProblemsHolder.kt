// Stand-in for the IDE host API: inspections and the problems they report.
package com.intellij.codeInspection

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, WARNING, ERROR }

interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)

  companion object {
    /** The action as a fix: its command is carried out at the problem's element. */
    @JvmStatic
    fun from(action: ModCommandAction): LocalQuickFix? = object : LocalQuickFix {
      override fun getFamilyName() = action.getFamilyName()
      override fun applyFix(project: Project, descriptor: ProblemDescriptor) =
        action.perform(ActionContext(project, descriptor.element.containingFile, descriptor.element.textRange.startOffset)).execute()
    }
  }
}

/** One reported problem: the element, the range inside it (null: all of it) and the message. */
class ProblemDescriptor(val element: PsiElement, val message: String, val type: ProblemHighlightType, val range: TextRange?,
                        val fixes: List<LocalQuickFix>)

class ProblemsHolder {
  val results = mutableListOf<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, message: String, type: ProblemHighlightType, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, message, type, null, fixes.toList())
  }

  fun registerProblem(element: PsiElement, message: String, type: ProblemHighlightType, range: TextRange?, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, message, type, range, fixes.toList())
  }
}

/** An inspection of single elements, registered in plugin.xml. */
abstract class LocalInspectionTool {
  abstract fun checkElement(element: PsiElement, holder: ProblemsHolder)
}
