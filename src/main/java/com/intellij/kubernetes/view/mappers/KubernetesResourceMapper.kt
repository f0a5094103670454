package com.intellij.kubernetes.view.mappers

import com.intellij.kubernetes.api.KubernetesEntity
import io.kubernetes.client.common.KubernetesListObject
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.util.Yaml

/** Ties a resource shown in the view to the kind it is read and listed as. */
open class KubernetesResourceMapper<T : KubernetesObject, L : KubernetesListObject>(private val entity: KubernetesEntity<T, L>) {
  /**
   * The only way to reach the kind, since the property is private.
   */
  fun getEntity(): KubernetesEntity<T, L> = entity
}

/** Reads one YAML document into the client's class for its kind; null if it is not a resource with metadata. */
fun yamlToKubernetesObject(text: String): KubernetesObject? =
  runCatching { Yaml.load(text) as? KubernetesObject }.getOrNull()?.takeIf { it.metadata != null }
