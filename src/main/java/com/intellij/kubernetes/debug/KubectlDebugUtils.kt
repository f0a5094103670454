/*
 * Helpers for the kubectl debug feature: a registry flag gates it, the current action selection is
 * resolved into a pod and an optional container, the pod's containers are listed as debug targets,
 * and debug parameters are converted to and from a saved template. The template keeps target,
 * image and optional parameters, while namespace and pod are supplied again when it is turned back
 * into parameters.
 */
package com.intellij.kubernetes.debug

import com.intellij.kubernetes.debug.recents.KubectlDebugRecentParametersTemplate
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEphemeralContainerObjectImpl
import com.intellij.kubernetes.view.ui.actions.getSelectedContainerDescriptor
import com.intellij.kubernetes.view.ui.actions.getSelectedPodDescriptor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.Strings
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1Pod

fun isKubectlDebugSupportEnabled() = Registry.get("kubernetes.kubectl.debug.support.enabled").asBoolean()

fun getSelectedPodAndContainer(event: AnActionEvent): Pair<V1Pod?, KubernetesContainerObject?> {
  // A selected pod wins and yields no container; otherwise a selected container yields its parent
  // pod and itself; with neither, both parts are null.
  return getSelectedPodDescriptor(event)?.resource?.let { it to null } ?: getSelectedContainerDescriptor(event)?.resource
    ?.let { it.parentPod to it }
  ?: (null to null)
}

/**
 * All pod's containers except ephemeral containers (should be a containers suggested to debug of)
 */
fun getContainersExceptEphemeral(pod: V1Pod): List<V1Container> {
  // Regular containers come first, then init containers; entries without a name are dropped, so
  // the list may be empty.
  val result = mutableListOf<V1Container>()
  pod.spec?.containers?.forEach { container ->
    if (container.name == null) return@forEach
    result += container
  }
  pod.spec?.initContainers?.forEach { container ->
    if (container.name == null) return@forEach
    result += container
  }
  return result
}

fun KubernetesContainerObject.isEphemeral() = this is KubernetesEphemeralContainerObjectImpl

/**
 * Namespace and pod are dropped here, and toNormal takes them back as arguments.
 */
fun KubectlDebugParameters.toRecent() = KubectlDebugRecentParametersTemplate(
  target,
  image,
  optionalParameters
)

fun KubectlDebugRecentParametersTemplate.toNormal(namespace: String, pod: String) = KubectlDebugParameters(
  namespace = namespace,
  pod = pod,
  target = target,
  image = image,
  optionalParameters = optionalParameters
)

/**
 * The result is target, image and the hash of the optional parameters, joined by spaces, e.g. "app
 * busybox <hash>"; different optional parameters give different names unless their hashes collide.
 */
fun calculateDebugParametersTemplateName(targetContainerName: String, imageName: String, optionalParameters: String) =
  targetContainerName + " " +
  imageName + " " +
  Strings.stringHashCode(optionalParameters)
