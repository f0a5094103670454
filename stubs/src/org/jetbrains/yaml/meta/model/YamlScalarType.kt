// Stand-in for the IDE host API: the type of a scalar value, which checks it.
package org.jetbrains.yaml.meta.model

import com.intellij.codeInspection.ProblemsHolder
import org.jetbrains.yaml.psi.YAMLScalar

open class YamlScalarType(typeName: String) : YamlMetaType(typeName) {
  open fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {}
}

/** A sequence whose items are of [itemType]. */
class YamlArrayType(val itemType: YamlMetaType) : YamlMetaType("array of ${itemType.typeName}")
