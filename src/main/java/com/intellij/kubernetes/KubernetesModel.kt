package com.intellij.kubernetes

import com.intellij.kubernetes.model.KubernetesResourceDefinition
import com.intellij.kubernetes.model.ResourceIdentity
import com.intellij.openapi.project.Project
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLValue

/** The kinds of resources the plug-in knows, from `api-spec/builtin-kinds.txt`. */
class KubernetesModel internal constructor(val definitions: Map<ResourceIdentity, KubernetesResourceDefinition<*>>) {
  val fullApiVersions: Set<String> = definitions.keys.map { it.apiVersion }.toSet()

  fun findDefinition(id: ResourceIdentity): KubernetesResourceDefinition<*>? = definitions[id]
}

private val builtinModel: KubernetesModel by lazy {
  val rows = KubernetesModel::class.java.classLoader.getResource("api-spec/builtin-kinds.txt")!!.readText().lines()
    .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(' ') }
  KubernetesModel(rows.associate { (apiVersion, kind, namespaced, editable) ->
    val id = ResourceIdentity.create(apiVersion, kind)
    id to KubernetesResourceDefinition<Any>(id, namespaced.toBoolean(), editable.toBoolean())
  })
}

fun getK8sModel(project: Project): KubernetesModel = builtinModel

fun YAMLMapping.findKeyValue(key: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText == key }

/** The apiVersion and kind of a resource mapping; null without an apiVersion. */
val YAMLMapping.k8sResourceId: ResourceIdentity?
  get() {
    val apiVersion = (findKeyValue("apiVersion")?.value as? YAMLScalar)?.textValue ?: return null
    return ResourceIdentity.create(apiVersion, (findKeyValue("kind")?.value as? YAMLScalar)?.textValue.orEmpty())
  }

/** The type of a value: a document's top mapping is its resource's definition. */
val YAMLValue.k8sMetaType: YamlMetaType?
  get() {
    val mapping = this as? YAMLMapping ?: return null
    if (mapping.parent !is YAMLDocument) return null
    return mapping.k8sResourceId?.let { getK8sModel(mapping.project).findDefinition(it) }
  }
