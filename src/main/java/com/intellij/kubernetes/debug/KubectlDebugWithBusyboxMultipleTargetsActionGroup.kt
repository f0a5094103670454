/*
 * Adds an action group for running kubectl debug against one chosen container of the selected pod.
 * It is visible only when the registry flag is on, an API model exists, and a pod rather than a
 * container is selected whose candidate list has more than one entry. getChildren builds one
 * KubectlDebugWithSpecifiedParamsAction per candidate container, preset to the busybox image with
 * empty optional parameters.
 */
package com.intellij.kubernetes.debug

import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

class KubectlDebugWithBusyboxMultipleTargetsActionGroup : DefaultActionGroup(), DumbAware {
  /**
   * Both update and getChildren run on a background thread, which matches the annotation on
   * getChildren.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    if (!isKubectlDebugSupportEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isEnabledAndVisible = isEnabledAndVisible(e)
  }

  private fun isEnabledAndVisible(e: AnActionEvent): Boolean {
    val model = getApiModel(e)
    if (model == null) return false
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(e)
    // A pod with one container and one init container has two candidates and shows the group; a
    // pod with a single container hides it.
    return selectedPod != null && selectedContainer == null &&
           getContainersExceptEphemeral(selectedPod).size > 1
  }

  @RequiresBackgroundThread
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    if (e == null) return emptyArray()
    val apiModel = getApiModel(e) ?: return emptyArray()
    // getChildren repeats the model and pod checks itself and returns an empty array when either
    // is missing.
    val selectedPod = getSelectedPodAndContainer(e).first ?: return emptyArray()
    val actions = getContainersExceptEphemeral(selectedPod).mapNotNull { container ->
      val podName = selectedPod.metadata?.name ?: run {
        logger<KubectlDebugWithSpecifiedParamsAction>().debug("Selected pod name is not presented. pod: $selectedPod")
        return@mapNotNull null
      }
      val selectedContainerName = container.name ?: run {
        logger<KubectlDebugWithSpecifiedParamsAction>().debug("Container name is null or empty. container: ${container}")
        return@mapNotNull null
      }

      // The namespace comes from the API model, not from the pod's metadata.
      KubectlDebugWithSpecifiedParamsAction(
        apiModel,
        KubectlDebugParameters(
          namespace = apiModel.namespace,
          pod = podName,
          target = selectedContainerName,
          image = BUSYBOX_IMAGE_NAME, // just default value
          optionalParameters = ""
        ),
        selectedContainerName
      )
    }
    return actions.toTypedArray()
  }
}
