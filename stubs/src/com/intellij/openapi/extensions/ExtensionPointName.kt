// Stand-in for the IDE host API: the implementations plugin.xml registers under an extension point name.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.instantiate

class ExtensionPointName<T : Any>(val name: String) {
  // One instance per registration, made on first use like the host does.
  val extensionList: List<T> by lazy {
    // Each object of this class makes its own instances; the IDE shares one set per name.
    @Suppress("UNCHECKED_CAST")
    PluginXml.extensions(name).mapNotNull { node ->
      (node["implementation"] ?: node["implementationClass"] ?: node["instance"] ?: node["serviceImplementation"])
        ?.let { instantiate(PluginXml.loadClass(it), null) as T }
    }
  }

  val extensions: Array<Any> get() = extensionList.toTypedArray()

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
