package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.effectiveText
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.vfsFile
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLScalar

/** Where a type comes from: the built-in model, kustomize, or a CRD. */
data class SchemaSpecInfo(val name: String, val version: String? = null, val url: String? = null)

/**
 * Values starting with these name remote sources and are not looked up on disk.
 */
private val REMOTE_PREFIXES = listOf("git@", "github.com/", "gitlab.com/", "bitbucket.org/", "ssh:")

/** A value naming a file relative to the file it is in. */
open class GenericFileReferenceType(typeName: String, val specInfo: SchemaSpecInfo?) : YamlScalarType(typeName) {
  /**
   * By default every file and folder is offered.
   */
  open fun getFileFilter(element: YAMLScalar): Condition<PsiFileSystemItem> = Condition { true }

  /** Where the path starts inside the value. */
  open fun getStartPosition(element: YAMLScalar): Int = 0

  /** A path here, not a URL or a remote repository. */
  fun isSurelyLocalPath(text: String): Boolean =
    !text.contains("://") && !text.contains("?ref=") && REMOTE_PREFIXES.none { text.startsWith(it) } && !text.contains("//")

  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    // The start is capped at the text length, so a start past the end gives an empty path instead
    // of an exception.
    val path = scalarValue.effectiveText.substring(getStartPosition(scalarValue).coerceAtMost(scalarValue.effectiveText.length))
    // Only surely local values are looked up. "github.com/org/repo" and "../base?ref=v1" are not.
    if (isSurelyLocalPath(path) && scalarValue.vfsFile?.parent?.findFileByRelativePath(path) == null) {
      holder.registerProblem(scalarValue, KubernetesBundle.message("KubernetesModelDefinition.file.not.exist.error"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
    }
  }
}

/** A value naming a folder relative to the file it is in. */
open class GenericDirectoryReferenceType(typeName: String, specInfo: SchemaSpecInfo?) : GenericFileReferenceType(typeName, specInfo) {
  override fun getFileFilter(element: YAMLScalar): Condition<PsiFileSystemItem> = Condition { it is PsiDirectory }

  /**
   * The whole value is the path here; `getStartPosition` is not applied.
   */
  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    val path = scalarValue.effectiveText
    // An existing file with that name is still reported, since only a folder counts.
    if (isSurelyLocalPath(path) && scalarValue.vfsFile?.parent?.findFileByRelativePath(path)?.takeIf { it.isDirectory } == null) {
      holder.registerProblem(scalarValue, KubernetesBundle.message("KubernetesModelDefinition.directory.not.exist.error"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
    }
  }
}
