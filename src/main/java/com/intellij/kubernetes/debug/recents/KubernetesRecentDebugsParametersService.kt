/*
 * Keeps a per-project list of recent kubectl debug parameter templates and persists it in
 * kubernetes-debug.xml. Readers get a copy of the list through templates. rememberTemplateAsFirst
 * puts a template at the head, and rewriteTemplatesList replaces the whole list. Each write builds
 * a new state object and hands it to updateState instead of changing the current list in place.
 */
package com.intellij.kubernetes.debug.recents

import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
@State(name = "Kubernetes recent kubectl debug parameters templates",
       storages = [Storage("kubernetes-debug.xml", roamingType = RoamingType.DEFAULT)])
class KubernetesRecentDebugsParametersService
  : SerializablePersistentStateComponent<KubernetesRecentEphemeralDebugsState>(KubernetesRecentEphemeralDebugsState()) {


  companion object {
    @JvmStatic
    fun getInstance(project: Project): KubernetesRecentDebugsParametersService {
      return project.getService(KubernetesRecentDebugsParametersService::class.java)
    }
  }

  // Returns a copy, so callers cannot change the stored list through it.
  val templates: List<KubectlDebugRecentParametersTemplate>
    get() = state.templates.toList()

  fun rememberTemplateAsFirst(newTemplate: KubectlDebugRecentParametersTemplate) {
    val template = state.templates.firstOrNull()
    // Skips the state update only when the same template is already first.
    if (template == newTemplate) return
    updateState {
      val newTemplatesList = state.templates.toMutableList()
      // Removes only the first entry with the same name, even if its other fields differ. For
      // example, [A, B(old)] plus B(new) gives [B(new), A].
      newTemplatesList.indexOfFirst { it.name == newTemplate.name }.let {
        if (it >= 0) newTemplatesList.removeAt(it)
      }

      newTemplatesList.add(0, newTemplate)
      KubernetesRecentEphemeralDebugsState(newTemplatesList)
    }
  }

  // Stores the list exactly as given, without removing duplicates or reordering.
  fun rewriteTemplatesList(parametersSets: List<KubectlDebugRecentParametersTemplate>) {
    updateState {
      KubernetesRecentEphemeralDebugsState(parametersSets)
    }
  }
}
