/*
 * Registers three backend RPC services with the platform's remote API sink: the API provider, the
 * settings service and the API model service. Each generated descriptor is checked for null first,
 * and a missing one stops registration with an error that names its interface.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.splitApi.KubernetesSettingsRpcService
import com.intellij.kubernetes.splitApi.KubernetesSettingsRpcServiceRemoteApiDescriptorImpl
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiModel
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiModelRemoteApiDescriptorImpl
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiProvider
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiProviderRemoteApiDescriptorImpl
import com.intellij.platform.rpc.backend.RemoteApiProvider

private class KubernetesBackendRegistry : RemoteApiProvider {

  override fun RemoteApiProvider.Sink.remoteApis() {
    // A null descriptor throws here, so none of the later services are registered either.
    val apiProviderDescriptor = RemoteKubernetesApiProviderRemoteApiDescriptorImpl ?: error("Couldn't get remoteApiDescriptor for ${RemoteKubernetesApiProvider::class}, enable RPC plugin")
    // A factory lambda is passed instead of a ready instance.
    remoteApi(apiProviderDescriptor) { BackendKubernetesApiProviderRpcService() }

    val settingsDescriptor = KubernetesSettingsRpcServiceRemoteApiDescriptorImpl ?: error("Couldn't get remoteApiDescriptor for ${KubernetesSettingsRpcService::class}, enable RPC plugin")
    remoteApi(settingsDescriptor) { BackendKubernetesSettingsRpcService() }

    val apiModelDescriptor = RemoteKubernetesApiModelRemoteApiDescriptorImpl ?: error("Couldn't get remoteApiDescriptor for ${RemoteKubernetesApiModel::class}, enable RPC plugin")
    remoteApi(apiModelDescriptor) { BackendKubernetesApiModelRpcService() }
  }
}
