package com.intellij.kubernetes.debug.recents

import com.intellij.kubernetes.debug.KubectlDebugParameters
import com.intellij.kubernetes.debug.toNormal
import com.intellij.openapi.diagnostic.Logger
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1Pod

internal val LOG = Logger.getInstance(KubernetesRecentEphemeralDebugsActionGroup::class.java)

/**
 * Keeps templates whose target names one of the given containers and pairs each template's name
 * with its parameters for this namespace and pod.
 */
internal fun getActionsTitles2FilteredDebugParametersSets(namespace: String,
                                                          pod: V1Pod,
                                                          targetContainers: List<V1Container>,
                                                          fromDebugParametersTemplates: List<KubectlDebugRecentParametersTemplate>)
  : List<Pair<String, KubectlDebugParameters>> {
  return fromDebugParametersTemplates.filter { template ->
    targetContainers.any { template.target == it.name }
  }.mapNotNull { template ->
    template.name to (pod.metadata?.name?.let { podName -> template.toNormal(namespace, podName) } ?: run {
      Logger.getInstance(KubernetesRecentEphemeralDebugsActionGroup::class.java).debug("Pod name is not presented. pod: $pod")
      return@mapNotNull null
    })
  }.toList()
}
