/*
 * Supplies the producer block for a channelFlow that relays a watcher's list updates as ApiEvents.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.splitApi.ApiEvent
import com.intellij.kubernetes.util.KubernetesStateFlowWatcher

import io.kubernetes.client.common.KubernetesObject

import kotlinx.coroutines.channels.ProducerScope

internal class BackendKubernetesApiModelRpcServiceGetListUpdatesEventFlowClosure2<T : KubernetesObject>(
  private val value: KubernetesStateFlowWatcher<T>
) : suspend (ProducerScope<ApiEvent<Map.Entry<String, T>>>) -> Unit {

  /**
   * Each item goes through the suspending send, so a slow collector pauses the list collection
   * rather than losing updates; the flow completes when this collect returns.
   */
  override suspend fun invoke(channelFlowScope: ProducerScope<ApiEvent<Map.Entry<String, T>>>) {
    // forwards every list update into the channel flow
    value.list.subscribe(channelFlowScope).collect { channelFlowScope.send(it) }
  }

}
