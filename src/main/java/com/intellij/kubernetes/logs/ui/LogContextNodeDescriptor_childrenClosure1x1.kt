/*
 * Builds the children of a context node in the logs tree. It fetches seven resource lists
 * concurrently in the given scope, waits for all of them, then schedules a watch for each of the
 * seven kinds and returns eight nodes. The awaited pod list is handed to all six workload nodes as
 * well as the pods node, while the cluster events node gets only the registry.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads all resource lists of a context and builds the child log nodes from them.
 */
internal class LogContextNodeDescriptor_childrenClosure1x1(
  private val descriptor: LogContextNodeDescriptor,
  private val context: Context
) : suspend (CoroutineScope) -> List<LogNodeDescriptor> {

  /**
   * Each fetch starts right away as an async child of the caller's scope, so the seven requests
   * overlap rather than run one after another. The scope owns these jobs. If a fetch fails, its
   * await rethrows the failure, and no watches or nodes are built.
   */
  override suspend fun invoke(scope: CoroutineScope): List<LogNodeDescriptor> {
    val pods = scope.async { descriptor.apiModel.getResource(KubernetesEntity.Pod).getValueOrEmptyList() }
    val deployments = scope.async { descriptor.apiModel.getResource(KubernetesEntity.Deployment).getValueOrEmptyList() }
    val statefulSets = scope.async { descriptor.apiModel.getResource(KubernetesEntity.StatefulSet).getValueOrEmptyList() }
    val daemonSets = scope.async { descriptor.apiModel.getResource(KubernetesEntity.DaemonSet).getValueOrEmptyList() }
    val replicaSets = scope.async { descriptor.apiModel.getResource(KubernetesEntity.ReplicaSet).getValueOrEmptyList() }
    val jobs = scope.async { descriptor.apiModel.getResource(KubernetesEntity.Job).getValueOrEmptyList() }
    val cronJobs = scope.async { descriptor.apiModel.getResource(KubernetesEntity.CronJob).getValueOrEmptyList() }

    // wait for all resource lists before building the nodes
    val allPods = pods.await()
    // All jobs are already running, so awaiting them in this fixed order still waits only about as
    // long as the slowest fetch.
    val allDeployments = deployments.await()
    val allStatefulSets = statefulSets.await()
    val allDaemonSets = daemonSets.await()
    val allReplicaSets = replicaSets.await()
    val allJobs = jobs.await()
    val allCronJobs = cronJobs.await()

    // now that the lists are complete, we schedule the start of the watches
    descriptor.apiModel.getResource(KubernetesEntity.Pod).scheduleStartWatchingIfAllowed()
    // Each kind is looked up again through getResource rather than through a kept handle, and it
    // is scheduled only after every list has been read.
    descriptor.apiModel.getResource(KubernetesEntity.Deployment).scheduleStartWatchingIfAllowed()
    descriptor.apiModel.getResource(KubernetesEntity.StatefulSet).scheduleStartWatchingIfAllowed()
    descriptor.apiModel.getResource(KubernetesEntity.DaemonSet).scheduleStartWatchingIfAllowed()
    descriptor.apiModel.getResource(KubernetesEntity.ReplicaSet).scheduleStartWatchingIfAllowed()
    descriptor.apiModel.getResource(KubernetesEntity.Job).scheduleStartWatchingIfAllowed()
    descriptor.apiModel.getResource(KubernetesEntity.CronJob).scheduleStartWatchingIfAllowed()

    // This list order is the order of the children. Each workload node gets its own list plus the
    // same pod snapshot.
    return listOf(
      LogAllPodsNodeDescriptor(allPods, descriptor.registry, context),
      LogAllDeploymentsNodeDescriptor(allDeployments, allPods, descriptor.registry, context),
      LogAllStatefulSetsNodeDescriptor(allStatefulSets, allPods, descriptor.registry, context),
      LogAllDaemonSetsNodeDescriptor(allDaemonSets, allPods, descriptor.registry, context),
      LogAllReplicaSetsNodeDescriptor(allReplicaSets, allPods, descriptor.registry, context),
      LogAllJobsNodeDescriptor(allJobs, allPods, descriptor.registry, context),
      LogAllCronJobsNodeDescriptor(allCronJobs, allPods, descriptor.registry, context),
      LogClusterEventsNodeDescriptor(descriptor.registry)
    )
  }
}
