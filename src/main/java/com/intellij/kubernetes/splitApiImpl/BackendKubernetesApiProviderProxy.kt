/*
 * Supplies this project's Kubernetes API provider through the proxy interface, and reports itself
 * enabled only when the platform check says the process is not the JetBrains client.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.splitApi.KubernetesApiProviderProxy
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformUtils

internal class BackendKubernetesApiProviderProxy : KubernetesApiProviderProxy {
  override fun isEnabled(): Boolean = PlatformUtils.isJetBrainsClient().not()

  /**
   * Delegates to the provider's asynchronous instance lookup, so callers must invoke it from a
   * coroutine.
   */
  override suspend fun getProvider(project: Project): KubernetesApiProviderInterface? =
    KubernetesApiProvider.getInstanceAsync(project)
}
