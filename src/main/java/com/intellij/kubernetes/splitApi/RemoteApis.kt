package com.intellij.kubernetes.splitApi

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.util.StateValueStatusEvent
import com.intellij.kubernetes.util.WatchStatusChangedEvent
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import fleet.rpc.RemoteApiDescriptor
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.flow.Flow
import java.awt.Component
import java.awt.event.InputEvent

/** The provider as the frontend sees it: every answer is data that can be sent. */
interface RemoteKubernetesApiProvider {
  /**
   * Each call suspends until the flow is handed over, and the flow then streams changes.
   */
  suspend fun getProviderState(projectId: ProjectId): Flow<KubernetesClientContextState>
  suspend fun getApiModelsAdded(projectId: ProjectId): Flow<Context>
  suspend fun getApiModelsRemoved(projectId: ProjectId): Flow<Context>
  suspend fun getIsRefreshing(projectId: ProjectId): Flow<Boolean>
  /**
   * A snapshot taken once, not a stream of changes.
   */
  suspend fun kubeConfigFilesUrls(projectId: ProjectId): List<String>
  /**
   * Unlike ApiModelsChangedEvent, these events carry no model, only the context.
   */
  suspend fun contextChangesFlow(projectId: ProjectId): Flow<ContextsChangedEvent>
  suspend fun configStateFlow(projectId: ProjectId): Flow<KubernetesApiProviderInterface.KubeconfigState>
}

/** A context's model as the frontend sees it. */
interface RemoteKubernetesApiModel {
  suspend fun getClusterStatus(projectId: ProjectId, context: Context): Flow<KubernetesApiModel.ClusterStatus>
  suspend fun getWatchingUpdatesFlow(projectId: ProjectId, context: Context): Flow<WatchStatusChangedEvent>
  suspend fun <T : KubernetesObject> getEventFlow(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): Flow<StateValueStatusEvent>
  /**
   * Each entry pairs a string key with the object it now holds.
   */
  suspend fun <T : KubernetesObject> getListUpdatesEventFlow(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): Flow<ApiEvent<Map.Entry<String, T>>>
  suspend fun <T : KubernetesObject> scheduleStartWatching(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>)
  suspend fun <T : KubernetesObject> scheduleRestartWatching(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>)
  suspend fun <T : KubernetesObject> clear(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>)
  suspend fun <T : KubernetesObject> getValueOrEmptyList(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): List<T>
  suspend fun <T : KubernetesObject> handleKubectlGetValue(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): List<T>
}

/** Settings the frontend may change; no call needs it yet. */
interface KubernetesSettingsRpcService

/**
 * The descriptor must name the same interface as its type argument.
 */
object RemoteKubernetesApiProviderRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteKubernetesApiProvider> {
  override val apiClass = RemoteKubernetesApiProvider::class
}

object RemoteKubernetesApiModelRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteKubernetesApiModel> {
  override val apiClass = RemoteKubernetesApiModel::class
}

object KubernetesSettingsRpcServiceRemoteApiDescriptorImpl : RemoteApiDescriptor<KubernetesSettingsRpcService> {
  override val apiClass = KubernetesSettingsRpcService::class
}

/** The sendable form of [ApiModelsChangedEvent]. */
data class ContextsChangedEvent(val type: ApiModelsChangeType, val context: Context)

/** Hands the provider to code that may run where the backend is (extension `com.intellij.kubernetes.apiProviderProxy`). */
interface KubernetesApiProviderProxy {
  fun isEnabled(): Boolean
  /**
   * May give null when there is no provider for the project.
   */
  suspend fun getProvider(project: Project): KubernetesApiProviderInterface?
}

/** Runs View YAML for a component of the old, undivided UI (extension `com.intellij.kubernetes.deprecatedMonolithActionDelegator`). */
interface DeprecatedMonolithActionDelegator {
  fun prepareDataContextAndExecuteYamlAction(component: Component, inputEvent: InputEvent?)
}

/** Opens the cluster events of a model in a logs tab (application service). */
interface RemoteLogsApi {
  /**
   * The only call here taking a model instead of a project id and a context.
   */
  suspend fun openLogs(apiModel: com.intellij.kubernetes.api.KubernetesApiModelInterface)
}
