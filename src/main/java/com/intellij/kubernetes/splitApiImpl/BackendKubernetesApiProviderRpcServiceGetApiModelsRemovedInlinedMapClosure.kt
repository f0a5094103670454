/*
 * Wraps the removed-models flow so subscribers receive contexts, and every new collect call
 * collects the underlying flow again.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModelInterface

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every removed [KubernetesApiModelInterface] of [flow] to its current [Context].
 */
class BackendKubernetesApiProviderRpcServiceGetApiModelsRemovedInlinedMapClosure(
  private val flow: Flow<KubernetesApiModelInterface>,
) : Flow<Context> {

  override suspend fun collect(collector: FlowCollector<Context>) {
    // The context object is read when the removal is emitted, not stored ahead of time.
    flow.collect { model -> collector.emit(model.currentContextObject) }
  }
}
