/*
 * Checks that Kustomize base entries name existing directories. The path is resolved relative to
 * the directory of the file that holds the entry. Values that isSurelyLocalPath rejects are never
 * checked.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.getEffectiveText
import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.psi.PsiManager
import org.jetbrains.yaml.psi.YAMLScalar

internal class KustomizeBasesReferenceType(typeName: String, specInfo: SchemaSpecInfo?) : GenericDirectoryReferenceType(typeName, specInfo) {

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    val scalarText = getEffectiveText(scalarValue)
    if (isSurelyLocalPath(scalarText)) {
      // A null at any step reports the problem: no backing file, no parent, no such relative path,
      // or a path that is not a directory. That last case applies because findDirectory returns
      // null for plain files.
      getVfsFile(scalarValue)?.parent?.findFileByRelativePath(scalarText)?.let { actualFile ->
        PsiManager.getInstance(scalarValue.project).findDirectory(actualFile)
      } ?: holder.registerProblem(scalarValue, KubernetesBundle.message("KubernetesModelDefinition.directory.not.exist.error"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
    }
  }
}
