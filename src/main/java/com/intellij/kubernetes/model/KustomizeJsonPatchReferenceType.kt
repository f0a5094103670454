/*
 * Checks that a YAML scalar naming a Kustomize JSON patch points at an existing JSON or
 * non-Kubernetes file, resolved relative to the directory of the YAML file that holds it. The
 * completion filter admits directories alongside such files. Validation reports two cases as
 * problems: a target that cannot be found, and a target of the wrong kind.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.effectiveText
import com.intellij.kubernetes.vfsFile
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.isJsonOrNonK8sFile
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import org.jetbrains.yaml.psi.YAMLScalar

class KustomizeJsonPatchReferenceType(typeName: String, specInfo: SchemaSpecInfo?) : GenericFileReferenceType(typeName, specInfo) {
  override fun getFileFilter(element: YAMLScalar): Condition<PsiFileSystemItem> {
    // The safe cast yields null for directories and other non-file items, and isJsonOrNonK8sFile
    // is then called on that nullable receiver.
    return Condition<PsiFileSystemItem> { given -> given is PsiDirectory || (given as? PsiFile).isJsonOrNonK8sFile }
  }

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    val virtualFile: VirtualFile? = scalarValue.vfsFile
    // The text is resolved against the YAML file's parent, so "patch.json" in
    // overlays/kustomization.yaml looks for overlays/patch.json. A missing VirtualFile or parent
    // short-circuits to null and is reported as a missing file.
    val relativeFile: VirtualFile? = virtualFile?.parent?.findFileByRelativePath(scalarValue.effectiveText)
    val relativePsiFile: PsiFile? = relativeFile?.let { PsiManager.getInstance(scalarValue.project).findFile(it) }
    when {
      // This catches both a path that does not resolve and a VirtualFile for which PsiManager
      // gives no PsiFile.
      relativePsiFile == null -> {
        // The file referenced does not exist
        holder.registerProblem(scalarValue, KubernetesBundle.message("KubernetesModelDefinition.file.not.exist.error"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
      }
      relativePsiFile.isJsonOrNonK8sFile -> {
        // The file exists and has the expected format
        return
      }
      else -> {
        // The file exists but is not of expected format
        holder.registerProblem(
          scalarValue,
          KubernetesBundle.message("KubernetesModelDefinition.json.file.expected.error"),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING
        )
      }
    }
  }
}
