// Stand-in for the IDE host API: inspection profiles (tool short name -> enabled) and running code under a custom one.
package com.intellij.codeInspection.ex

import com.intellij.codeInspection.InspectionProfile
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

/** One inspection of a profile. */
class ToolsImpl(val shortName: String, var isEnabled: Boolean)

open class InspectionProfileImpl(override val name: String) : InspectionProfile {
  private val tools = LinkedHashMap<String, ToolsImpl>()

  fun copyFrom(profile: InspectionProfileImpl) {
    tools.clear()
    profile.tools.values.forEach { tools[it.shortName] = ToolsImpl(it.shortName, it.isEnabled) }
  }

  /**
   * Adds the inspections registered in plugin.xml (`localInspection`) that the profile does not have yet:
   * by their `shortName`, else their class's simple name, enabled unless `enabledByDefault="false"`.
   */
  fun initInspectionTools(project: Project?) {
    for (node in PluginXml.extensions("com.intellij.localInspection")) {
      val shortName = node["shortName"] ?: node["implementationClass"]?.substringAfterLast('.') ?: continue
      tools.getOrPut(shortName) { ToolsImpl(shortName, node["enabledByDefault"] != "false") }
    }
  }

  fun getToolsOrNull(shortName: String, project: Project?): ToolsImpl? = tools[shortName]

  override fun toString(): String = name
}

class InspectionProfileWrapper(inspectionProfile: InspectionProfile) {
  companion object {
    private val custom = ConcurrentHashMap<PsiFile, InspectionProfileWrapper>()

    /** Runs [runnable] while [file] is inspected with the profile [customizer] makes from the default one. */
    @JvmStatic
    fun runWithCustomInspectionWrapper(file: PsiFile, customizer: Function<in InspectionProfile, out InspectionProfileWrapper>,
                                       runnable: Runnable) {
      val base = InspectionProfileImpl("Default").apply { initInspectionTools(file.project) }
      val previous = custom.put(file, customizer.apply(base))
      try {
        runnable.run()
      }
      finally {
        if (previous == null) custom.remove(file) else custom[file] = previous
      }
    }
  }
}
