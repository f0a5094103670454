/*
 * Describes each supported Kubernetes resource kind by its Java model classes and its API group,
 * version and plural, and turns those into calls on the client's generic API. list, watch and read
 * each build a new GenericKubernetesApi from the ApiClient they are given, so an entity holds no
 * connection and one object serves every cluster. The companion finds an entity from a kind
 * string, ignoring case.
 */
package com.intellij.kubernetes.api

import io.kubernetes.client.common.KubernetesListObject
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.ApiClient
import io.kubernetes.client.openapi.models.*
import io.kubernetes.client.util.Watchable
import io.kubernetes.client.util.generic.GenericKubernetesApi
import io.kubernetes.client.util.generic.options.ListOptions

/** A kind of resource the plug-in lists, watches and reads; known over RPC by its kind. */
sealed class KubernetesEntity<T : KubernetesObject, L : KubernetesListObject>(
  val kind: String,
  private val type: Class<T>,
  private val listType: Class<L>,
  private val group: String,
  private val version: String,
  private val plural: String,
) {
  /**
   * The group, version and plural form the request path. An empty group, as for Pod, Service and
   * Secret, addresses the core API.
   */
  private fun api(client: ApiClient) = GenericKubernetesApi(type, listType, group, version, plural, client)

  /** Lists in [namespace], or in all namespaces when it is null. */
  fun list(client: ApiClient, namespace: String?): List<T> {
    // throwsApiException turns a failed response into an ApiException, so callers get either the
    // items or an exception, never an error response.
    val response = (if (namespace == null) api(client).list() else api(client).list(namespace)).throwsApiException()
    // The cast is needed because the list's items are typed only as Kubernetes objects. Each
    // entity pairs T with its own list class, so the items are T.
    @Suppress("UNCHECKED_CAST")
    return response.getObject().items as List<T>
  }

  /**
   * A null namespace watches every namespace, as list does. The resourceVersion is passed through
   * unchanged in the list options.
   */
  fun watch(client: ApiClient, namespace: String?, resourceVersion: String?): Watchable<T> {
    val options = ListOptions().resourceVersion(resourceVersion)
    return if (namespace == null) api(client).watch(options) else api(client).watch(namespace, options)
  }

  /**
   * This method needs a namespace, so it reads only namespaced objects; all ten kinds below are
   * namespaced.
   */
  fun read(client: ApiClient, namespace: String, name: String): T = api(client).get(namespace, name).throwsApiException().getObject()

  override fun toString(): String = kind

  /**
   * The kind string given here is what byKind matches. For example, both "deployment" and
   * "Deployment" give Deployment.
   */
  data object Pod : KubernetesEntity<V1Pod, V1PodList>("Pod", V1Pod::class.java, V1PodList::class.java, "", "v1", "pods")
  data object Deployment : KubernetesEntity<V1Deployment, V1DeploymentList>("Deployment", V1Deployment::class.java, V1DeploymentList::class.java, "apps", "v1", "deployments")
  data object ReplicaSet : KubernetesEntity<V1ReplicaSet, V1ReplicaSetList>("ReplicaSet", V1ReplicaSet::class.java, V1ReplicaSetList::class.java, "apps", "v1", "replicasets")
  data object DaemonSet : KubernetesEntity<V1DaemonSet, V1DaemonSetList>("DaemonSet", V1DaemonSet::class.java, V1DaemonSetList::class.java, "apps", "v1", "daemonsets")
  data object StatefulSet : KubernetesEntity<V1StatefulSet, V1StatefulSetList>("StatefulSet", V1StatefulSet::class.java, V1StatefulSetList::class.java, "apps", "v1", "statefulsets")
  data object Job : KubernetesEntity<V1Job, V1JobList>("Job", V1Job::class.java, V1JobList::class.java, "batch", "v1", "jobs")
  data object CronJob : KubernetesEntity<V1CronJob, V1CronJobList>("CronJob", V1CronJob::class.java, V1CronJobList::class.java, "batch", "v1", "cronjobs")
  data object ReplicationController : KubernetesEntity<V1ReplicationController, V1ReplicationControllerList>("ReplicationController", V1ReplicationController::class.java, V1ReplicationControllerList::class.java, "", "v1", "replicationcontrollers")
  data object Service : KubernetesEntity<V1Service, V1ServiceList>("Service", V1Service::class.java, V1ServiceList::class.java, "", "v1", "services")
  data object Secret : KubernetesEntity<V1Secret, V1SecretList>("Secret", V1Secret::class.java, V1SecretList::class.java, "", "v1", "secrets")

  companion object {
    // The list is built lazily so that it is read only after the entity objects exist; if it were
    // filled while the sealed class is still initialising, it could hold nulls. byKind returns the
    // first entry that matches, ignoring case, or null for an unknown kind.
    private val all by lazy { listOf(Pod, Deployment, ReplicaSet, DaemonSet, StatefulSet, Job, CronJob, ReplicationController, Service, Secret) }

    /** The entity of a kind, as it is known over RPC. */
    fun byKind(kind: String): KubernetesEntity<*, *>? = all.firstOrNull { it.kind.equals(kind, ignoreCase = true) }
  }
}
