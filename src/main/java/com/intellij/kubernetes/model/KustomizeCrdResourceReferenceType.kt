/*
 * Checks that a Kustomize resource entry names an existing file relative to the directory of the
 * file that holds it. Resolution and filtering otherwise follow GenericFileReferenceType.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.getEffectiveText
import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import org.jetbrains.yaml.psi.YAMLScalar

internal class KustomizeCrdResourceReferenceType(typeName: String, specInfo: SchemaSpecInfo?) : GenericFileReferenceType(typeName, specInfo) {

  /**
   * Delegates to the inherited filter without change.
   */
  override fun getFileFilter(element: YAMLScalar): Condition<PsiFileSystemItem> = super.getFileFilter(element)

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    // There is no local-path check here, so every value is resolved. A path that points to a
    // directory gets null from findFile and is reported as a missing file.
    getVfsFile(scalarValue)?.parent?.findFileByRelativePath(getEffectiveText(scalarValue))?.let { actualFile ->
      PsiManager.getInstance(scalarValue.project).findFile(actualFile)
    } ?: holder.registerProblem(scalarValue, KubernetesBundle.message("KubernetesModelDefinition.file.not.exist.error"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
  }
}
