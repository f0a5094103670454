/*
 * Wraps a suspending log predicate in a function class that delegates each call to it unchanged.
 */
package com.intellij.kubernetes.logs

internal class KubernetesLogsLoaderStreamLogsDownFlowClosure1x2(val predicate: suspend (KubernetesContextLog) -> Boolean)
  : suspend (KubernetesContextLog) -> Boolean {
  override suspend fun invoke(log: KubernetesContextLog): Boolean {
    return predicate(log)
  }
}
