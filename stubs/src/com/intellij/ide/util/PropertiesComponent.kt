// Stand-in for the IDE host API: string key/value settings of the application or a project, kept in properties.json.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/** One class at both levels: the container saves its state with its other persistent components. */
@Service(Service.Level.APP, Service.Level.PROJECT)
@State(name = "PropertiesComponent", storages = [Storage("properties.xml")])
class PropertiesComponent private constructor() : PersistentStateComponent<PropertiesComponent.Values> {
  class Values {
    var values: MutableMap<String, String> = java.util.TreeMap()
  }

  private var state = Values()

  override fun getState(): Values = state

  override fun loadState(state: Values) {
    this.state = state
  }

  @Synchronized
  fun getValue(key: String): String? = state.values[key]

  @Synchronized
  fun setValue(key: String, value: String?) {
    if (value == null) state.values.remove(key) else state.values[key] = value
  }

  /**
   * Stores "false" as well; the host removes the key when the value equals the default, false.
   */
  fun setValue(key: String, value: Boolean) = setValue(key, value.toString())

  fun isTrueValue(key: String): Boolean = getValue(key).toBoolean()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)!!

    @JvmStatic
    fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().getService(PropertiesComponent::class.java)!!
  }
}
