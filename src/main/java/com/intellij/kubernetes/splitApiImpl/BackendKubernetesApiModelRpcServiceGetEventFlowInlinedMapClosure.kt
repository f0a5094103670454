/*
 * Adapts a model's watch status flow for RPC by mapping each event one for one and emitting the
 * results in order. Singleton state events pass through unchanged. Events that carry data are
 * rebuilt as send variants that hold only the fields copied here. A send variant arriving from
 * upstream is rejected through illegalEvent.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.util.DefaultManualUpdateStatusChangedState
import com.intellij.kubernetes.util.DefaultStopState
import com.intellij.kubernetes.util.ManualUpdateFailedEvent
import com.intellij.kubernetes.util.ManualUpdateFailedForSend
import com.intellij.kubernetes.util.ValueClearedEvent
import com.intellij.kubernetes.util.ValueManuallyChangedEvent
import com.intellij.kubernetes.util.ValueManuallyChangedEventForSend
import com.intellij.kubernetes.util.WatchStartFailed
import com.intellij.kubernetes.util.WatchStartedEvent
import com.intellij.kubernetes.util.WatchStoppedEvent
import com.intellij.kubernetes.util.WatchStoppedForSend
import com.intellij.kubernetes.util.WatchStatusChangedEvent
import com.intellij.kubernetes.util.WatchStoppedWithException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackendKubernetesApiModelRpcServiceGetEventFlowInlinedMapClosure(
  private val flow: Flow<Any?>
) : Flow<WatchStatusChangedEvent> {

  override suspend fun collect(collector: FlowCollector<WatchStatusChangedEvent>) {
    // Each value is cast to WatchStatusChangedEvent; a value of any other type fails with
    // ClassCastException and ends collection.
    flow.collect { value ->
      val event = value as WatchStatusChangedEvent
      // events carrying data are replaced by their "ForSend" counterparts; the "ForSend" events must not arrive here
      val converted = when (event) {
        // Because this when is an expression with no else branch, adding a WatchStatusChangedEvent
        // subtype fails compilation until it is handled here.
        DefaultManualUpdateStatusChangedState -> event
        DefaultStopState -> event
        is ManualUpdateFailedEvent -> ManualUpdateFailedForSend(event.message)
        is ManualUpdateFailedForSend -> BackendKubernetesApiModelRpcService.illegalEvent(event)
        ValueClearedEvent -> event
        is ValueManuallyChangedEvent -> ValueManuallyChangedEventForSend(event.newValue)
        is WatchStoppedWithException -> WatchStoppedForSend(event.message)
        is WatchStoppedForSend -> BackendKubernetesApiModelRpcService.illegalEvent(event)
        WatchStartFailed -> event
        WatchStartedEvent -> event
        WatchStoppedEvent -> event
        is ValueManuallyChangedEventForSend -> BackendKubernetesApiModelRpcService.illegalEvent(event)
      }
      // Each converted event is emitted before the next upstream value is read; for example, a
      // WatchStoppedWithException goes out as a WatchStoppedForSend built from its message alone.
      collector.emit(converted)
    }
  }

}
