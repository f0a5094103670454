/*
 * Validates YAML scalars in Kustomize files that reference Kubernetes resource files, resolving
 * the text relative to the YAML file's directory. A target that is missing, or is not Kubernetes
 * YAML, is reported as a problem. A directory counts as a valid target only when acceptDirectories
 * is set, and the two-argument constructor leaves it off. The completion filter admits directories
 * and non-kustomization Kubernetes files whatever the flag says, so it can offer items that
 * validation later rejects.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.effectiveText
import com.intellij.kubernetes.vfsFile
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.isKubernetesYaml
import com.intellij.kubernetes.isNonKustomizationK8sFile
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import org.jetbrains.yaml.psi.YAMLScalar

open class  KustomizeK8sResourceReferenceType(
  typeName: String,
  specInfo: SchemaSpecInfo?,
  private val acceptDirectories: Boolean
) : GenericFileReferenceType(typeName, specInfo) {

  constructor(typeName: String, specInfo: SchemaSpecInfo?) : this (typeName, specInfo, false)

  override fun getFileFilter(element: YAMLScalar): Condition<PsiFileSystemItem> {
    return Condition<PsiFileSystemItem> { given -> given is PsiDirectory || given.isNonKustomizationK8sFile }
  }

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    val psiManager = PsiManager.getInstance(scalarValue.project)
    val virtualFile: VirtualFile? = scalarValue.vfsFile
    val relativeFile: VirtualFile? = virtualFile?.parent?.findFileByRelativePath(scalarValue.effectiveText)
    // A directory lookup is tried first only when directories are allowed, and findFile is the
    // fallback. With the flag off, findFile alone decides what the path resolves to.
    val relativePsiFile: PsiFileSystemItem? = relativeFile?.let {
      (if (acceptDirectories) psiManager.findDirectory(it) else null) ?: psiManager.findFile(it)
    }
    when {
      relativePsiFile == null -> {
        // The file referenced does not exist
        holder.registerProblem(
          scalarValue,
          KubernetesBundle.message("KubernetesModelDefinition.file.not.exist.error"),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING
        )
      }
      // Because && binds tighter than ||, this reads as: (directories accepted and target is a
      // directory) or target is Kubernetes YAML. A directory that is not accepted reaches
      // isKubernetesYaml as null through the safe cast.
      acceptDirectories && relativePsiFile is PsiDirectory || (relativePsiFile as? PsiFile).isKubernetesYaml -> {
        // The file or directory exists, check for its type if appropriate
        return
      }
      else -> {
        // The file exists but is not of expected format
        holder.registerProblem(
          scalarValue,
          KubernetesBundle.message("KubernetesModelDefinition.yaml.file.expected.error"),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING
        )
      }
    }
  }
}
