package com.intellij.kubernetes.view.vfs

import com.intellij.kubernetes.isKustomizationVirtualFile
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import io.kubernetes.client.common.KubernetesListObject
import io.kubernetes.client.common.KubernetesObject

/** Where the YAML of a resource goes: `<namespace>/<kind>/<name>.yml`. */
class ResourceContext<T : KubernetesObject, L : KubernetesListObject>(val resource: T, val mapper: KubernetesResourceMapper<T, L>) {
  /**
   * describe is always false here.
   */
  val describe: Boolean = false

  fun getResourceName(): String = resource.metadata.name

  /** The namespace; null for a cluster-wide resource. */
  fun getRootDirectoryName(): String? = resource.metadata.namespace

  fun getDirectoryName(): String = mapper.getEntity().kind
}

/** A folder outside the scratches for resources that should not sit with them (secrets), created when missing. */
fun ResourceContext<*, *>.getRootDirectory(project: Project): VirtualFile {
  // Files go to <state>/resources/<project>/<namespace>/<kind>, for example
  // .../resources/demo/shop/Secret. A cluster-wide resource resolves an empty segment, which
  // leaves the path unchanged, so its kind folder sits directly under the project folder.
  val path = ApplicationManager.getApplication().stateDirectory.resolve("resources").resolve(project.name)
    .resolve(getRootDirectoryName().orEmpty().sanitizeFileName()).resolve(getDirectoryName().sanitizeFileName())
  return VfsUtil.createDirectories(path.toString())
}

/** Replaces the characters file systems refuse; `/` stays, so folders stay folders. */
fun String.sanitizeFileName(): String = replace(Regex("""[\\:*?"<>|]"""), "_")

/** A YAML file of Kubernetes resources: some document has `apiVersion` and `kind`. Kustomizations are not. */
fun VirtualFile.isPlainKubernetesFile(project: Project): Boolean {
  // The cheap checks come first, so the contents are read only for YAML files that are not
  // kustomizations.
  if (isDirectory || extension?.lowercase() !in setOf("yaml", "yml") || isKustomizationVirtualFile) return false
  // loadAll parses lazily; toList forces parsing inside runCatching, so invalid YAML gives null,
  // and so false, instead of throwing.
  val documents = runCatching { org.yaml.snakeyaml.Yaml().loadAll(String(contentsToByteArray(), Charsets.UTF_8)).toList() }.getOrNull()
  // Documents that are scalars or lists are ignored, and both fields must be strings.
  return documents.orEmpty().any { it is Map<*, *> && it["apiVersion"] is String && it["kind"] is String }
}
