/*
 * Serves per-project Kubernetes provider data to remote callers. Each method resolves the
 * ProjectId to a project, obtains the provider through KubernetesApiProvider.getInstanceAsync, and
 * returns one of its flows or lists. When the id resolves to no project, every method returns an
 * empty flow or list instead of failing, so the caller sees a stream that completes without
 * values. Three provider streams are passed through wrapper classes rather than returned as they
 * are.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.splitApi.ContextsChangedEvent
import com.intellij.kubernetes.splitApi.KubernetesClientContextState
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiProvider
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class BackendKubernetesApiProviderRpcService : RemoteKubernetesApiProvider {
  override suspend fun getProviderState(projectId: ProjectId): Flow<KubernetesClientContextState> {
    // The elvis return makes an unknown project yield emptyFlow, which completes immediately for
    // the collector.
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    return KubernetesApiProvider.getInstanceAsync(project).getProviderState()
  }

  override suspend fun getApiModelsAdded(projectId: ProjectId): Flow<Context> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val kubernetesApiProvider = KubernetesApiProvider.getInstanceAsync(project)
    // The provider's apiModelAdded stream is not returned directly but handed to a wrapper whose
    // result must be a Flow of Context.
    return BackendKubernetesApiProviderRpcServiceGetApiModelsAddedInlinedMapClosure(kubernetesApiProvider.apiModelAdded)
  }

  override suspend fun getApiModelsRemoved(projectId: ProjectId): Flow<Context> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val kubernetesApiProvider = KubernetesApiProvider.getInstanceAsync(project)
    return BackendKubernetesApiProviderRpcServiceGetApiModelsRemovedInlinedMapClosure(kubernetesApiProvider.apiModelRemoved)
  }

  override suspend fun getIsRefreshing(projectId: ProjectId): Flow<Boolean> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val kubernetesApiProvider = KubernetesApiProvider.getInstanceAsync(project)
    // The refresh flag stream comes straight from the provider with no wrapping.
    return kubernetesApiProvider.isRefreshingFlow()
  }

  /**
   * This returns a one-time list rather than a flow, so seeing later changes to the kubeconfig
   * files means calling again.
   */
  override suspend fun kubeConfigFilesUrls(projectId: ProjectId): List<String> {
    val project = projectId.findProjectOrNull() ?: return emptyList()
    return KubernetesApiProvider.getInstanceAsync(project).getKubeConfigFilesUrls()
  }

  override suspend fun contextChangesFlow(projectId: ProjectId): Flow<ContextsChangedEvent> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val apiProvider = KubernetesApiProvider.getInstanceAsync(project)
    // contextChanged goes through a wrapper that has to produce ContextsChangedEvent values.
    return BackendKubernetesApiProviderRpcServiceContextChangesFlowInlinedMapClosure(apiProvider.contextChanged)
  }

  override suspend fun configStateFlow(projectId: ProjectId): Flow<KubernetesApiProviderInterface.KubeconfigState> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val apiProvider = KubernetesApiProvider.getInstanceAsync(project)
    return apiProvider.kubeconfigFilesStateFlow
  }
}
