/*
 * Checks Kustomize generator entries, which may be written as "key=path" or as a bare path. Only
 * the part after the first '=' is treated as the file reference, for both resolution and
 * highlighting.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.getEffectiveText
import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiManager
import org.jetbrains.yaml.psi.YAMLScalar

internal class KustomizeGeneratorFileReferenceType(typeName: String, specInfo: SchemaSpecInfo?) : GenericFileReferenceType(typeName, specInfo) {

  /**
   * For "cfg=app.properties" indexOf gives 3, so the reference starts at 4. Without '=' it is -1 +
   * 1 = 0, the whole value.
   */
  override fun getStartPosition(element: YAMLScalar) = element.textValue.indexOf('=') + 1

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    // substringAfter('=') returns the whole text when there is no '='. This matches start position
    // 0, so the reported range then spans the entire scalar.
    getVfsFile(scalarValue)?.parent?.findFileByRelativePath(getEffectiveText(scalarValue).substringAfter('='))?.let { actualFile ->
      PsiManager.getInstance(scalarValue.project).findFile(actualFile)
    } ?: holder.registerProblem(scalarValue, KubernetesBundle.message("KubernetesModelDefinition.file.not.exist.error"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, TextRange(getStartPosition(scalarValue), scalarValue.textLength))
  }

}
