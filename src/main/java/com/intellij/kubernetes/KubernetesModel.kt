package com.intellij.kubernetes

import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.model.KubernetesResourceDefinition
import com.intellij.kubernetes.model.ResourceIdentity
import com.intellij.kubernetes.model.crdIdentities
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLValue

/** The kinds of resources the plug-in knows: from `api-spec/builtin-kinds.txt` and the project's configured CRD files. */
class KubernetesModel internal constructor(val definitions: Map<ResourceIdentity, KubernetesResourceDefinition<*>>) {
  /**
   * One entry per apiVersion string, however many kinds share it.
   */
  val fullApiVersions: Set<String> = definitions.keys.map { it.apiVersion }.toSet()

  /** Versions with a kind that may be edited, sorted for completion. */
  val editableFullApiVersions: Collection<String> = definitions.values.filter { it.editable }.map { it.resourceId.apiVersion }.toSortedSet()

  /** Versions all of whose kinds are read-only. */
  val nonEditableFullApiVersions: Set<String> = fullApiVersions - editableFullApiVersions.toSet()

  fun findDefinition(id: ResourceIdentity): KubernetesResourceDefinition<*>? = definitions[id]
}

private val builtinDefinitions: Map<ResourceIdentity, KubernetesResourceDefinition<*>> by lazy {
  // The resource is read once per process and must exist, or `!!` throws.
  val rows = KubernetesModel::class.java.classLoader.getResource("api-spec/builtin-kinds.txt")!!.readText().lines()
    .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(' ') }
  // If two rows give the same identity, the later row wins.
  rows.associate { (apiVersion, kind, namespaced, editable) ->
    val id = ResourceIdentity.create(apiVersion, kind)
    // For example, version "v1" and kind "Pod" give class `V1Pod`. A kind with no such class gets
    // null.
    val modelClass = runCatching { Class.forName("io.kubernetes.client.openapi.models.${id.version.replaceFirstChar { it.uppercase() }}$kind") }.getOrNull()
    id to KubernetesResourceDefinition<Any>(id, namespaced.toBoolean(), editable.toBoolean(), modelClass)
  }
}

fun getK8sModel(project: Project): KubernetesModel {
  // CRD files are read again on every call, so changes to them take effect at the next lookup.
  val crds = configuredCrdFiles(project).flatMap { crdIdentities(project, it) }
  // A CRD kind replaces a built-in kind with the same identity. CRD kinds are always namespaced
  // and editable.
  return KubernetesModel(builtinDefinitions + crds.associateWith { KubernetesResourceDefinition<Any>(it, namespaced = true, editable = true) })
}

internal fun configuredCrdFiles(project: Project): List<VirtualFile> =
  KubernetesProjectSettings.getInstance(project).state.crdFiles.mapNotNull { VirtualFileManager.getInstance().findFileByUrl(it) }

/** Makes the kinds of a CRD file known in the project. */
fun addCrdSpecToProjectConfiguration(project: Project, file: VirtualFile) {
  KubernetesProjectSettings.getInstance(project).state.crdFiles += file.url
}

fun YAMLMapping.findKeyValue(key: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText == key }

/**
 * Only the key's text is trimmed, not the argument.
 */
fun YAMLMapping.getKeyValueByKeyIgnoreSpaces(key: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText.trim() == key }

fun get(mapping: YAMLMapping, key: String): YAMLValue? = mapping.findKeyValue(key)?.value

/** The top mapping of the element's document. */
fun PsiElement.getTopLevelMapping(): YAMLMapping? =
  PsiTreeUtil.getParentOfType(this, YAMLDocument::class.java, false)?.topLevelValue as? YAMLMapping

/** The apiVersion and kind of a resource mapping; null without an apiVersion. */
val YAMLMapping.k8sResourceId: ResourceIdentity?
  get() {
    val apiVersion = (findKeyValue("apiVersion")?.value as? YAMLScalar)?.textValue ?: return null
    // A missing or non-scalar kind gives an empty kind, not null.
    return ResourceIdentity.create(apiVersion, (findKeyValue("kind")?.value as? YAMLScalar)?.textValue.orEmpty())
  }

/** The type of a value, e.g. a document's top mapping is its resource's definition. */
val YAMLValue.k8sMetaType: YamlMetaType? get() = typeOf(this)
