/*
 * Exposes the API model's known-namespace lookup as a suspending function object, suspending until
 * the asynchronous result is ready and returning that namespace list.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.api.KubernetesApiModelInterface

import io.kubernetes.client.openapi.models.V1Namespace

internal class TelepresenceConnectActionDoTelepresenceConnectInteractivelyClosure2x1(
  private val apiModel: KubernetesApiModelInterface
) : suspend () -> List<V1Namespace> {
  override suspend fun invoke(): List<V1Namespace> {
    return apiModel.asyncKnownNamespaces().await()
  }
}
