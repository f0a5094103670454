// Stand-in for the IDE host API: code completion, as far as the plug-in takes part in it.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

enum class CompletionType { BASIC, SMART }

/** What an insert handler gets once the chosen item is in the file. */
class InsertionContext(val project: Project)

/** Offers items for the caret at [position]; the host filters them by the typed prefix. */
abstract class CompletionContributor {
  abstract fun complete(position: PsiElement, type: CompletionType): List<LookupElement>
}
