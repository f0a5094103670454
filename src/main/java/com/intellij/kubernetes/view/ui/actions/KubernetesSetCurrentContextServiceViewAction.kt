/*
 * Toggle action whose checked state mirrors whether the event's API model is the current cluster,
 * and whose toggling stores or clears that model's context in the project settings.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.openapi.actionSystem.AnActionEvent

class KubernetesSetCurrentContextServiceViewAction : KubernetesModelBasedDumbAwareToggleAction() {

  override fun isSelected(e: AnActionEvent): Boolean {
    // With no API model in the event, the toggle shows as unchecked.
    val apiModel = e.getApiModel() ?: return false
    return apiModel.isSelectedAsCurrentCluster
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val apiModel: KubernetesApiModelInterface = getApiModel(e)!!
    val project = e.project ?: return
    // Unchecking passes a null context, so the stored current context is cleared.
    val context = if (state) apiModel.currentContextObject else null
    apiModel.apiProvider.setContextToSettings(KubernetesProjectSettings.getInstance(project), context)
  }
}
