/*
 * Serves the backend side of the remote Kubernetes API model. Each call takes a project id and
 * context, resolves the project's KubernetesApiModel and, for entity calls, that entity's watcher,
 * then delegates to it. A failed lookup gives an empty flow, an empty list or a no-op instead of
 * an error. Event flows are screened before they leave the backend: status events pass through,
 * and data-carrying watch events are converted by the map closure. Any event kind barred from RPC
 * is logged and thrown through illegalEvent, which ends that flow with an IllegalStateException.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.splitApi.ApiEvent
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiModel
import com.intellij.kubernetes.util.KubernetesStateFlowWatcher
import com.intellij.kubernetes.util.StateValueStatusEvent
import com.intellij.kubernetes.util.WatchStatusChangedEvent
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import fleet.util.logging.KLoggers
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/**
 * Returns null when the project or the model cannot be resolved; otherwise it returns whatever the
 * model's getResource gives for this entity.
 */
private suspend fun <T : KubernetesObject> getFlowValue(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): KubernetesStateFlowWatcher<T>? {
  return getModel(projectId, context)?.getResource(entity)
}

private suspend fun getModel(projectId: ProjectId, context: Context): KubernetesApiModel? {
  // An id that resolves to no project yields null here instead of throwing.
  val project = projectId.findProjectOrNull() ?: return null
  // The safe cast also turns a model of any other type, or no model at all, into null.
  return KubernetesApiProvider.getInstanceAsync(project).findModel(context) as? KubernetesApiModel
}

// Backend RPC service implementation. Forwards calls from the frontend. Has to reject events that are not allowed to be send via RPC
class BackendKubernetesApiModelRpcService: RemoteKubernetesApiModel {
  override suspend fun getClusterStatus(projectId: ProjectId, context: Context): Flow<KubernetesApiModel.ClusterStatus> {
    val model = getModel(projectId, context) ?: return emptyFlow()
    return model.clusterStatus
  }

  override suspend fun getWatchingUpdatesFlow(projectId: ProjectId, context: Context): Flow<WatchStatusChangedEvent> {
    val model = getModel(projectId, context) ?: return emptyFlow()
    // Watch status events pass through the map closure, which swaps data-carrying events for their
    // send variants before they cross RPC.
    return BackendKubernetesApiModelRpcServiceGetEventFlowInlinedMapClosure(model.getWatchingUpdatesFlow())
  }

  override suspend fun <T : KubernetesObject> getEventFlow(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): Flow<StateValueStatusEvent> {
    val watcher = getFlowValue(projectId, context, entity) ?: return emptyFlow()
    return watcher.eventFlow
      .filterIsInstance<StateValueStatusEvent>()
      .map {
        // Only the four loading and failure states may cross RPC; list and value events reach
        // illegalEvent, and its throw terminates the returned flow for its collector.
        when (it) {
          is StateValueStatusEvent.Loading -> it
          is StateValueStatusEvent.LoadingStarted -> it
          is StateValueStatusEvent.LoadingEnded -> it
          is StateValueStatusEvent.Failed -> it
          is StateValueStatusEvent.ListFlatValueChanged -> illegalEvent(it)
          is StateValueStatusEvent.Value -> illegalEvent(it)
        }
      }
  }

  override suspend fun <T : KubernetesObject> getListUpdatesEventFlow(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): Flow<ApiEvent<Map.Entry<String, T>>> {
    val value = getFlowValue(projectId, context, entity) ?: return emptyFlow()
    // The closure runs as the channelFlow producer block, and channelFlow is cold, so each
    // collector gets its own subscription to the watcher's list.
    return channelFlow(BackendKubernetesApiModelRpcServiceGetListUpdatesEventFlowClosure2(value))
  }

  override suspend fun <T : KubernetesObject> scheduleStartWatching(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>) {
    val watcher = getFlowValue(projectId, context, entity) ?: return
    watcher.scheduleStartWatching()
  }

  override suspend fun <T : KubernetesObject> scheduleRestartWatching(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>) {
    val watcher = getFlowValue(projectId, context, entity) ?: return
    watcher.scheduleRestartWatching()
  }

  override suspend fun <T : KubernetesObject> clear(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>) {
    // Drops the watcher's cached list; watchers then see ValueClearedEvent.
    val value = getFlowValue(projectId, context, entity) ?: return
    value.clear()
  }

  override suspend fun <T : KubernetesObject> getValueOrEmptyList(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): List<T> {
    val value = getFlowValue(projectId, context, entity) ?: return emptyList()
    return value.getValueOrEmptyList()
  }

  override suspend fun <T : KubernetesObject> handleKubectlGetValue(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): List<T> {
    val value = getFlowValue(projectId, context, entity) ?: return emptyList()
    // Unlike getValueOrEmptyList, this calls the watcher's getValue; only a failed lookup is
    // turned into an empty list here.
    return value.getValue()
  }

  internal companion object {
    /**
     * Declared as Nothing so it can stand as a branch of an exhaustive when; it logs the error
     * first, then throws that same exception to the caller.
     */
    fun illegalEvent(it: Any): Nothing {
      val illegalStateException = IllegalStateException("Event with type: $it should not be send via RPC")
      KLoggers.logger(BackendKubernetesApiModelRpcService::class).error(illegalStateException)
      throw illegalStateException
    }
  }
}
