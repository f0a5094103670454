package com.intellij.kubernetes.model

import org.jetbrains.yaml.meta.model.YamlMetaClass

/** Which kind of resource a document is: its API group, version and kind. */
data class ResourceIdentity(val group: String, val version: String, val kind: String) {
  val apiVersion: String get() = if (group.isEmpty()) version else "$group/$version"

  companion object {
    val UNDEFINED = ResourceIdentity("", "", "")
    val LIST_ID = ResourceIdentity("", "v1", "List")

    /** Splits at the first `/`; only a blank apiVersion gives [UNDEFINED]. */
    fun create(apiVersion: String, kind: String): ResourceIdentity {
      if (apiVersion.isBlank()) return UNDEFINED
      val slash = apiVersion.indexOf('/')
      return if (slash < 0) ResourceIdentity("", apiVersion, kind) else ResourceIdentity(apiVersion.substring(0, slash), apiVersion.substring(slash + 1), kind)
    }

    fun createUnknown(apiVersion: String): ResourceIdentity = create(apiVersion, "")
  }
}

/** The root type of one kind of resource. */
open class KubernetesResourceDefinition<T>(val resourceId: ResourceIdentity, val namespaced: Boolean, val editable: Boolean) :
  YamlMetaClass(resourceId.apiVersion + "." + resourceId.kind)
