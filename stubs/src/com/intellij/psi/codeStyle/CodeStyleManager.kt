// Stand-in for the IDE host API: formatting; YAML files are re-indented and re-parsed, nothing else is touched.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLPsiElement

class CodeStyleManager private constructor(val project: Project) {
  fun performActionWithFormatterDisabled(action: Runnable) = action.run()

  /**
   * A YAML file: each document's top value keeps its first line where it is and its other lines move with it
   * (a value copied from depth n to the top of a document is shifted left), then the file is parsed again.
   */
  fun reformat(element: PsiElement): PsiElement {
    when (element) {
      is YAMLFile -> element.reformat()
      is YAMLPsiElement -> element.reindent()
    }
    return element
  }

  companion object {
    /**
     * Gives a new one each call, unlike the host's one per project.
     */
    @JvmStatic
    fun getInstance(project: Project): CodeStyleManager = CodeStyleManager(project)
  }
}
