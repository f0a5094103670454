/*
 * Persists, in kubernetes.xml, which context the project treats as current and its list of CRD
 * files.
 */
package com.intellij.kubernetes.config

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's current cluster (the context chosen as current, by name and kubeconfig URL) and its configured CRD files. */
@Service(Service.Level.PROJECT)
@State(name = "KubernetesProjectSettings", storages = [Storage("kubernetes.xml")])
class KubernetesProjectSettings : PersistentStateComponent<KubernetesProjectSettings.CurrentContext> {
  /**
   * A context is identified by its name together with its kubeconfig URL, since two files can hold
   * contexts with the same name.
   */
  class CurrentContext {
    var name: String? = null
    var kubeConfigUrl: String? = null
    var crdFiles: MutableList<String> = mutableListOf()
  }

  private var current = CurrentContext()

  /**
   * The live object is returned, so changes made to it are saved.
   */
  override fun getState(): CurrentContext = current

  override fun loadState(state: CurrentContext) {
    current = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): KubernetesProjectSettings = project.service()
  }
}
