// Stand-in for the IDE host API: the types YAML keys and values are checked against.
package org.jetbrains.yaml.meta.model

abstract class YamlMetaType(val typeName: String) {
  open fun findFeatureByName(name: String): Field? = null

  override fun toString(): String = typeName
}

/** A type with named fields. */
open class YamlMetaClass(typeName: String) : YamlMetaType(typeName) {
  private val fields = LinkedHashMap<String, Field>()

  fun addFeature(field: Field): Field = field.also { fields[it.name] = it }

  override fun findFeatureByName(name: String): Field? = fields[name]
}

class Field(val name: String, val defaultType: YamlMetaType)

object YamlMetaTypeProvider {
  /** A key's field together with the type of its value. */
  class MetaTypeProxy(val field: Field, val metaType: YamlMetaType)
}
