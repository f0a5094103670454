package com.intellij.kubernetes.ui

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.typeOf
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLScalar

/** Checks scalar values against their types, e.g. that paths in a kustomization exist. */
class KubernetesUnknownValuesInspection : LocalInspectionTool() {
  override fun checkElement(element: PsiElement, holder: ProblemsHolder) {
    val scalar = element as? YAMLScalar ?: return
    (typeOf(scalar) as? YamlScalarType)?.validateScalarValue(scalar, holder)
  }
}
