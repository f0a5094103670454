package com.intellij.kubernetes.model

import com.google.gson.annotations.SerializedName
import com.intellij.codeInspection.ProblemsHolder
import io.kubernetes.client.openapi.models.V1Pod
import org.jetbrains.yaml.meta.model.Field
import org.jetbrains.yaml.meta.model.YamlArrayType
import org.jetbrains.yaml.meta.model.YamlMetaClass
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLScalar
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Which kind of resource a document is: its API group, version and kind. */
data class ResourceIdentity(val group: String, val version: String, val kind: String) {
  /**
   * The core group is empty, so it gives "v1", while group "apps" gives "apps/v1".
   */
  val apiVersion: String get() = if (group.isEmpty()) version else "$group/$version"

  companion object {
    val UNDEFINED = ResourceIdentity("", "", "")
    val LIST_ID = ResourceIdentity("", "v1", "List")

    /** Splits at the first `/`; only a blank apiVersion gives [UNDEFINED]. */
    fun create(apiVersion: String, kind: String): ResourceIdentity {
      // A blank apiVersion drops the kind too.
      if (apiVersion.isBlank()) return UNDEFINED
      val slash = apiVersion.indexOf('/')
      // The text is split at the first slash only: "a/b/c" gives group "a" and version "b/c".
      return if (slash < 0) ResourceIdentity("", apiVersion, kind) else ResourceIdentity(apiVersion.substring(0, slash), apiVersion.substring(slash + 1), kind)
    }

    /**
     * The kind is left empty, so two unknown identities with the same apiVersion are equal.
     */
    fun createUnknown(apiVersion: String): ResourceIdentity = create(apiVersion, "")
  }
}

/** A value type that knows whether its resource may be edited. */
interface KubernetesEditabilityValidator {
  fun getResourceIdentity(scalarValue: YAMLScalar): ResourceIdentity?
  fun checkReadOnly(scalarValue: YAMLScalar, holder: ProblemsHolder)
}

/** A value type that knows whether its resource is of a known kind. */
interface KubernetesUnknownResourceValidator {
  fun checkKnown(scalarValue: YAMLScalar, holder: ProblemsHolder)
}

/** The root type of one kind of resource; a builtin kind has the fields of its client model class. */
open class KubernetesResourceDefinition<T>(val resourceId: ResourceIdentity, val namespaced: Boolean, val editable: Boolean, modelClass: Class<*>? = null) :
  YamlMetaClass("io.k8s.api.${openApiPackage(resourceId)}.${resourceId.version}.${resourceId.kind}") {
  init {
    // Without a model class, only apiVersion is declared.
    modelClass?.let { addModelFields(it, openApiPackage(resourceId)) }
    addFeature(Field("apiVersion", KubernetesApiVersionType))
  }
}

/** The root of a document of no known kind: only its apiVersion is checked. */
internal val UNKNOWN_RESOURCE = YamlMetaClass("unknown").apply { addFeature(Field("apiVersion", KubernetesApiVersionType)) }

/**
 * The first dot-separated part of the group: "networking.k8s.io" gives "networking", and an empty
 * group gives "core".
 */
private fun openApiPackage(id: ResourceIdentity) = id.group.ifEmpty { "core" }.substringBefore('.')

private val SCALAR = YamlScalarType("scalar")
/**
 * "V1beta1CronJob" splits into "V1beta1" and "CronJob", and "V1Pod" into "V1" and "Pod".
 */
private val MODEL_NAME = Regex("(V\\d+(?:alpha\\d+|beta\\d+)?)(\\w+)")

// A nested class is named in the package of the first kind that reaches it, so kinds are built core ones first.
private val modelTypes = HashMap<Class<*>, YamlMetaType>()

/** A field per JSON key of a client model class. */
private fun YamlMetaClass.addModelFields(modelClass: Class<*>, pkg: String) {
  // Only the class's own fields are read. Fields without `@SerializedName` are skipped.
  for (field in modelClass.declaredFields) {
    val key = field.getAnnotation(SerializedName::class.java)?.value ?: continue
    addFeature(Field(key, modelType(field.genericType, pkg)))
  }
}

private fun modelType(type: Type, pkg: String): YamlMetaType = when {
  // `List<X>` becomes an array of X. Maps and other generic types fall through to a scalar.
  type is ParameterizedType && type.rawType == List::class.java -> YamlArrayType(modelType(type.actualTypeArguments[0], pkg))
  // Only non-enum classes of the client model package become classes. Each one is built once and
  // reused.
  type is Class<*> && !type.isEnum && type.packageName == V1Pod::class.java.packageName -> modelTypes[type] ?: run {
    // A model class whose name lacks the version prefix is a plain scalar and is not cached.
    val (version, name) = MODEL_NAME.matchEntire(type.simpleName)?.destructured ?: return SCALAR
    YamlMetaClass("io.k8s.api.$pkg.${version.lowercase()}.$name").also {
      // The class is cached before its fields are added, so a class that reaches itself ends at
      // the cached entry instead of recursing forever.
      modelTypes[type] = it
      it.addModelFields(type, pkg)
    }
  }
  else -> SCALAR
}
