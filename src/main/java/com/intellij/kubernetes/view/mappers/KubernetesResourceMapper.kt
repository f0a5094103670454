package com.intellij.kubernetes.view.mappers

import com.intellij.kubernetes.api.KubernetesEntity
import io.kubernetes.client.common.KubernetesListObject
import io.kubernetes.client.common.KubernetesObject

/** Ties a resource shown in the view to the kind it is read and listed as. */
open class KubernetesResourceMapper<T : KubernetesObject, L : KubernetesListObject>(private val entity: KubernetesEntity<T, L>) {
  fun getEntity(): KubernetesEntity<T, L> = entity
}
