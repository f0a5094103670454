/*
 * Converts a flow of added API models into a flow of contexts, reading each context only when that
 * model is emitted.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModelInterface

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every added [KubernetesApiModelInterface] of [flow] to its current [Context].
 */
class BackendKubernetesApiProviderRpcServiceGetApiModelsAddedInlinedMapClosure(
  private val flow: Flow<KubernetesApiModelInterface>,
) : Flow<Context> {

  override suspend fun collect(collector: FlowCollector<Context>) {
    // Each emit suspends until the downstream collector has finished with the value.
    flow.collect { model -> collector.emit(model.currentContextObject) }
  }
}
