/*
 * Filters a flow of arbitrary values down to StateValueStatusEvent instances and re-emits each
 * match unchanged and in order; every other value is dropped.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.util.StateValueStatusEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackendKubernetesApiModelRpcServiceGetEventFlowInlinedFilterIsInstanceClosure(
  private val flow: Flow<Any?>
) : Flow<Any?> {

  override suspend fun collect(collector: FlowCollector<Any?>) {
    flow.collect { value ->
      // only status events are passed on
      if (value is StateValueStatusEvent) {
        collector.emit(value)
      }
    }
  }

}
