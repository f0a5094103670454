/*
 * Offers a `kubectl debug` dialog with user-chosen parameters for the pod, or non-ephemeral
 * container, selected in the Kubernetes view. `update` decides visibility from the selection, and
 * `actionPerformed` resolves the same selection into a pod and an optional container spec before
 * opening `KubectlDebugWithCustomParamsDialog`.
 */
package com.intellij.kubernetes.debug

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.ui.actions.KubernetesModelBasedDumbAwareAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1Pod

private val LOG = logger<KubectlDebugWithCustomParamsAction>()

internal class KubectlDebugWithCustomParamsAction : KubernetesModelBasedDumbAwareAction() {

  // When kubectl debug support is off, the action is both hidden and disabled. Otherwise only
  // visibility is set, and the enabled state is left as it was.
  override fun update(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    if (!isKubectlDebugSupportEnabled()) {
      event.presentation.setEnabledAndVisible(false)
      return
    }
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(event)
    // Shown for a selected pod with no container, or for a pod plus a regular container. An
    // ephemeral container, or no pod at all, hides it.
    event.presentation.isVisible = selectedPod != null && selectedContainer == null
                                   || selectedPod != null && selectedContainer != null && !selectedContainer.isEphemeral()
  }

  override fun actionPerformed(apiModel: KubernetesApiModelInterface, event: AnActionEvent) {
    val project: Project = event.project ?: return
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(event)
    // `update` hides the action without a pod, so reaching here without one is treated as an
    // internal error.
    if (selectedPod == null) {
      LOG.error("Pod is not presented in the dataContext")
      return
    }
    // A selected container whose object carries no `V1Container` aborts with a logged error rather
    // than opening the dialog. No selected container passes null, so the dialog picks its own
    // default target.
    val selectedContainerSpec = if (selectedContainer != null) {
      selectedContainer.containerSpec ?: run {
        LOG.error("no V1Container object in the selected KubernetesContainerObject: $selectedContainer")
        return
      }
    }
    else null
    showAttachCustomDialog(project, apiModel, selectedPod, selectedContainerSpec)
  }

  private fun showAttachCustomDialog(project: Project, apiModel: KubernetesApiModelInterface, pod: V1Pod,
                                     container: V1Container?) {
    KubectlDebugWithCustomParamsDialog(project, apiModel, pod, container).show()
  }

}
