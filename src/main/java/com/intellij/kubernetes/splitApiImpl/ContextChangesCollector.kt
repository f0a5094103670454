/*
 * Adapts a downstream collector so that upstream values of type T are forwarded as
 * ContextsChangedEvent.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.splitApi.ApiModelsChangedEvent
import com.intellij.kubernetes.splitApi.ContextsChangedEvent
import kotlinx.coroutines.flow.FlowCollector

// Converts each ApiModelsChangedEvent into a ContextsChangedEvent and passes it downstream.
internal class ContextChangesCollector<T>(
  private val downstream: FlowCollector<ContextsChangedEvent>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // This cast throws ClassCastException when the value is not an ApiModelsChangedEvent. After
    // it, value is smart-cast, so its type and context can be read.
    value as ApiModelsChangedEvent
    val event = ContextsChangedEvent(value.type, value.context)
    downstream.emit(event)
  }
}
