/*
 * Builds a context menu group that replays recent kubectl debug templates against the selected pod
 * or container. update hides the group when kubectl debug support is off. Otherwise it shows the
 * group only if isVisible finds a stored template whose target names one of the selection's
 * containers. getChildren repeats that lookup and turns each match into a
 * KubectlDebugWithSpecifiedParamsAction, placed between a titled separator and a settings action.
 * Both paths share calculateTargetContainers and the top-level filtering function, so the group is
 * shown exactly when getChildren would produce template actions.
 */
package com.intellij.kubernetes.debug.recents

import com.intellij.kubernetes.debug.KubectlDebugParameters
import com.intellij.kubernetes.debug.KubectlDebugWithSpecifiedParamsAction
import com.intellij.kubernetes.debug.getSelectedPodAndContainer
import com.intellij.kubernetes.debug.isEphemeral
import com.intellij.kubernetes.debug.isKubectlDebugSupportEnabled
import com.intellij.kubernetes.debug.getContainersExceptEphemeral
import com.intellij.kubernetes.debug.toNormal
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1Pod

internal val LOG = Logger.getInstance(KubernetesRecentEphemeralDebugsActionGroup::class.java)

class KubernetesRecentEphemeralDebugsActionGroup : DefaultActionGroup(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Runs update and getChildren off the UI thread, which getChildren requires for its pod and
    // service lookups.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    if (!isKubectlDebugSupportEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // Sets only visibility here, so the enabled flag keeps its default.
    e.presentation.isVisible = isVisible(e)
  }

  private fun isVisible(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val apiModel = getApiModel(e) ?: return false
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(e)

    if (selectedPod == null) return false
    // Debugging an ephemeral container is not offered, so such a selection hides the group.
    if (selectedContainer != null) {
      if (selectedContainer.isEphemeral()) return false
    }

    val targetContainers = calculateTargetContainers(selectedContainer, selectedPod)
    if (targetContainers.isEmpty()) return false

    val debugParametersTemplates = KubernetesRecentDebugsParametersService.getInstance(project).templates

    val actionTexts2debugParams = getActionsTitles2FilteredDebugParametersSets(apiModel.namespace, selectedPod,
                                                                               targetContainers, debugParametersTemplates)
    return actionTexts2debugParams.isNotEmpty()
  }

  @RequiresBackgroundThread
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // An ephemeral selection needs no separate check here, because calculateTargetContainers
    // returns an empty list for it.
    if (e == null) return EMPTY_ARRAY
    val project = e.project ?: return EMPTY_ARRAY
    val apiModel = getApiModel(e) ?: return EMPTY_ARRAY
    val (selectedPod, selectedContainer) = getSelectedPodAndContainer(e)

    if (selectedPod == null) return EMPTY_ARRAY

    val targetContainers = calculateTargetContainers(selectedContainer, selectedPod)
    if (targetContainers.isEmpty()) return EMPTY_ARRAY

    val debugParametersTemplates = KubernetesRecentDebugsParametersService.getInstance(project).templates

    val actionTitle2debugParamsSetPairs = getActionsTitles2FilteredDebugParametersSets(apiModel.namespace, selectedPod,
                                                                                       targetContainers, debugParametersTemplates)
    if (actionTitle2debugParamsSetPairs.isEmpty()) return EMPTY_ARRAY

    val actions = actionTitle2debugParamsSetPairs.map { (actionTitle, debugParameters) ->
      KubectlDebugWithSpecifiedParamsAction(apiModel, debugParameters, actionTitle)
    }.toTypedArray()

    val separator = Separator.create(KubernetesBundle.message("separator.Kubernetes.EphemeralContainers.recents.name"))
    val gotoSettingsAction = ActionManager.getInstance().getAction("Kubernetes.EphemeralContainers.open.recent.debugs.settings")
    // The template actions keep the stored order, so the most recently remembered template comes
    // first, right after the separator.
    return arrayOf(separator, *actions, gotoSettingsAction)
  }

  private fun calculateTargetContainers(selectedContainer: KubernetesContainerObject?,
                                        selectedPod: V1Pod): List<V1Container> {
    // With no container selected, every non-ephemeral container of the pod is a possible target.
    if (selectedContainer == null) {
      return getContainersExceptEphemeral(selectedPod)
    }
    else {
      if (selectedContainer.isEphemeral()) return emptyList()
      val containerSpec = selectedContainer.containerSpec
      // A selected container counts only through its spec. A missing spec yields no targets
      // instead of an error.
      if (containerSpec != null) return listOf(containerSpec)
      else {
        LOG.debug("`null` from `containerSpec` for non-ephemeral KubernetesContainerObject: " + selectedContainer)
        return emptyList()
      }
    }
  }
}

/**
 * Keeps each template whose target matches a target container's name, and pairs the template name
 * with the parameters built by toNormal for this namespace and pod. For example, with targets
 * [app, sidecar] and templates t1 (target app) and t2 (target db), only t1 survives.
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
