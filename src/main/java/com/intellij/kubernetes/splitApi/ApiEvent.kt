package com.intellij.kubernetes.splitApi

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModelInterface

/** A change of one entry of a watched list. */
sealed interface ApiEvent<T> {
  /**
   * Deleted carries the entry as well, so a listener can tell which entry left.
   */
  val value: T

  data class Added<T>(override val value: T) : ApiEvent<T>
  data class Modified<T>(override val value: T) : ApiEvent<T>
  data class Deleted<T>(override val value: T) : ApiEvent<T>
}

/**
 * The kind of change a model event carries.
 */
enum class ApiModelsChangeType { ADDED, REMOVED, CHANGED }

/** A model was added, removed, or changed (e.g. became the current cluster). */
data class ApiModelsChangedEvent(val type: ApiModelsChangeType, val context: Context, val model: KubernetesApiModelInterface?)

/** What a frontend needs of the provider: the configured contexts, the current one and the kubeconfig error. */
data class KubernetesClientContextState(val configuredContexts: List<Context>, val currentContext: Context?, val errorMessage: String?)
