/*
 * Lists the six resource kinds that port forwarding is offered for, as a new list on each call.
 */
package com.intellij.kubernetes.view.execution

import com.intellij.kubernetes.api.KubernetesEntity

object PortForwardingUtils {
  /** The kinds whose ports `kubectl port-forward` reaches. */
  fun getSupportedEntities(): Collection<KubernetesEntity<*, *>> =
    listOf(KubernetesEntity.Pod, KubernetesEntity.Deployment, KubernetesEntity.ReplicaSet, KubernetesEntity.StatefulSet,
           KubernetesEntity.ReplicationController, KubernetesEntity.Service)
}
