package com.intellij.kubernetes.view.nodes.workloads

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.logs.ILogSource
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1EphemeralContainer
import io.kubernetes.client.openapi.models.V1ObjectMeta
import io.kubernetes.client.openapi.models.V1Pod

/** A container of a pod in a context: a log source, ordered by context, namespace, pod and name. */
abstract class KubernetesContainerObject(val context: Context, val parentPod: V1Pod) : ILogSource {
  abstract val name: String

  /** The spec of a regular container; null for an ephemeral one. */
  abstract val containerSpec: V1Container?

  protected open val key: List<String>
    get() = listOf(context.kubeConfigUrl, context.name, parentPod.metadata?.namespace.orEmpty(), parentPod.metadata?.name.orEmpty(), name)

  /**
   * The other source must be a container object, or the cast throws. Keys are compared part by
   * part, then by length. So an events key (url, context) sorts before every container of that
   * context.
   */
  override fun compareTo(other: ILogSource): Int {
    val otherKey = (other as KubernetesContainerObject).key
    return key.zip(otherKey).map { (a, b) -> a.compareTo(b) }.firstOrNull { it != 0 } ?: key.size.compareTo(otherKey.size)
  }

  /**
   * The pod snapshot is not in the key: two objects for the same container are equal even when
   * their pod objects differ.
   */
  override fun equals(other: Any?): Boolean = other is KubernetesContainerObject && other.key == key

  override fun hashCode(): Int = key.hashCode()

  /**
   * Without the context, so containers of different contexts can print alike.
   */
  override fun toString(): String = "${parentPod.metadata?.name}/$name"
}

class KubernetesContainerObjectImpl(context: Context, parentPod: V1Pod, override val containerSpec: V1Container) :
  KubernetesContainerObject(context, parentPod) {
  override val name: String get() = containerSpec.name
}

class KubernetesEphemeralContainerObjectImpl(context: Context, parentPod: V1Pod, val ephemeralSpec: V1EphemeralContainer) :
  KubernetesContainerObject(context, parentPod) {
  override val name: String get() = ephemeralSpec.name
  /**
   * An ephemeral container has no V1Container; its spec is ephemeralSpec.
   */
  override val containerSpec: V1Container? get() = null
}

/** The cluster's events as a log source; all of a context are one source. */
class KubernetesEventContainerObject(context: Context) : KubernetesContainerObject(context, V1Pod().metadata(V1ObjectMeta())) {
  override val name: String get() = "events"
  override val containerSpec: V1Container? get() = null
  /**
   * Context only, so all event objects of one context are equal.
   */
  override val key: List<String> get() = listOf(context.kubeConfigUrl, context.name)
}

/** The pod's containers, then its ephemeral ones. */
fun getPodContainers(context: Context, pod: V1Pod): List<KubernetesContainerObject> =
  pod.spec?.containers.orEmpty().map { KubernetesContainerObjectImpl(context, pod, it) } +
  pod.spec?.ephemeralContainers.orEmpty().map { KubernetesEphemeralContainerObjectImpl(context, pod, it) }
