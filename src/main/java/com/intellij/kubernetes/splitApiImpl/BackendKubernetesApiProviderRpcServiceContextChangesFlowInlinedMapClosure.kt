package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.splitApi.ContextsChangedEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [ContextsChangedEvent] flow that passes every element of [flow] through a mapping collector.
 */
class BackendKubernetesApiProviderRpcServiceContextChangesFlowInlinedMapClosure(
  private val flow: Flow<*>,
) : Flow<ContextsChangedEvent> {

  /**
   * Collection is cold: each call starts a new collection of the upstream flow, and the wrapping
   * collector does the per-element mapping.
   */
  override suspend fun collect(collector: FlowCollector<ContextsChangedEvent>) {
    flow.collect(ContextChangesCollector(collector))
  }
}
