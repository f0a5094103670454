package com.intellij.kubernetes.ui

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.model.KubernetesEditabilityValidator
import com.intellij.kubernetes.model.KubernetesUnknownResourceValidator
import com.intellij.kubernetes.typeOf
import com.intellij.psi.PsiElement
import com.intellij.psi.util.parentOfType
import org.jetbrains.yaml.meta.model.CompletionContext
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLScalar

/** Checks scalar values against their types, e.g. that paths in a kustomization exist. */
class KubernetesUnknownValuesInspection : LocalInspectionTool() {
  /**
   * Non-scalars, and scalars whose type does not validate values, are skipped without a report.
   */
  override fun checkElement(element: PsiElement, holder: ProblemsHolder) {
    val scalar = element as? YAMLScalar ?: return
    (typeOf(scalar) as? YamlScalarType)?.validateScalarValue(scalar, holder)
  }
}

/** Warns where a resource of a read-only kind is written. */
class NonEditableResourcesInspection : LocalInspectionTool() {
  /**
   * Only scalars whose type can tell read-only kinds are checked.
   */
  override fun checkElement(element: PsiElement, holder: ProblemsHolder) {
    val scalar = element as? YAMLScalar ?: return
    (typeOf(scalar) as? KubernetesEditabilityValidator)?.checkReadOnly(scalar, holder)
  }
}

/** Flags resources of kinds neither built in nor configured as CRDs. */
class KubernetesUnknownResourcesInspection : LocalInspectionTool() {
  /**
   * Only scalars whose type can tell known kinds are checked.
   */
  override fun checkElement(element: PsiElement, holder: ProblemsHolder) {
    val scalar = element as? YAMLScalar ?: return
    (typeOf(scalar) as? KubernetesUnknownResourceValidator)?.checkKnown(scalar, holder)
  }
}

/** Offers the values the type of the scalar at the caret knows. */
class KubernetesValueCompletionContributor : CompletionContributor() {
  override fun complete(position: PsiElement, type: CompletionType): List<LookupElement> {
    // The caret may sit on a leaf inside the scalar, so the scalar itself or its nearest scalar
    // parent is used. Anything else gives no lookups.
    val scalar = position.parentOfType<YAMLScalar>(withSelf = true) ?: return emptyList()
    // A type without lookups gives an empty list, never null.
    return (typeOf(scalar) as? YamlScalarType)?.getValueLookups(scalar, CompletionContext(type)).orEmpty()
  }
}
