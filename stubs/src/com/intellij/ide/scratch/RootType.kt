// Stand-in for the IDE host API: kinds of scratch files, one instance each as registered in plugin.xml.
package com.intellij.ide.scratch

import com.intellij.openapi.extensions.ExtensionPointName

abstract class RootType protected constructor(val id: String, val displayName: String?) {
  override fun toString() = "RootType($id)"

  companion object {
    private val EP = ExtensionPointName<RootType>("com.intellij.scratch.rootType")

    @JvmStatic
    fun <T : RootType> findByClass(cls: Class<T>): T =
      cls.cast(EP.extensionList.firstOrNull { cls.isInstance(it) } ?: error("${cls.name} is not registered as com.intellij.scratch.rootType"))
  }
}
