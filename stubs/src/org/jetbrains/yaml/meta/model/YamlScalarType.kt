// Stand-in for the IDE host API: the type of a scalar value, which checks it and offers values for it.
package org.jetbrains.yaml.meta.model

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInspection.ProblemsHolder
import org.jetbrains.yaml.psi.YAMLScalar

open class YamlScalarType(typeName: String) : YamlMetaType(typeName) {
  open fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {}

  open fun getValueLookups(insertedScalar: YAMLScalar, completionContext: CompletionContext?): List<LookupElement> = emptyList()
}

/** A sequence whose items are of [itemType]. */
class YamlArrayType(val itemType: YamlMetaType) : YamlMetaType("array of ${itemType.typeName}")

/** How completion was invoked. */
class CompletionContext(val completionType: CompletionType)
