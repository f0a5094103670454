// Stand-in for the IDE host API: reads the plug-in's META-INF/plugin.xml (actions, extensions, listeners, registry keys).
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginXml {
  class Node(val name: String, val attributes: Map<String, String>, val children: List<Node>, val text: String) {
    operator fun get(attribute: String): String? = attributes[attribute]
  }

  private fun Element.toNode(): Node {
    val attrs = (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
    val kids = (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.map { it.toNode() }
    return Node(tagName, attrs, kids, textContent.trim())
  }

  val root: Node by lazy {
    val stream = PluginXml::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                 ?: error("META-INF/plugin.xml is not on the class path")
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement.toNode() }
  }

  /** Extensions by qualified name, e.g. `com.intellij.postStartupActivity`. */
  val extensions: Map<String, List<Node>> by lazy {
    // Only extensions elements directly under the root are read, and xi:include elements are not
    // followed, unlike the platform's own plugin.xml loading.
    root.children.filter { it.name == "extensions" }.flatMap { ext ->
      val ns = ext["defaultExtensionNs"] ?: ext["defaultExtensionNS"]
      ext.children.map { (if (ns != null) "$ns.${it.name}" else it.name) to it }
    }.groupBy({ it.first }, { it.second })
  }

  fun extensions(name: String): List<Node> = extensions[name].orEmpty()

  fun listeners(level: String): List<Node> =
    root.children.filter { it.name == "${level}Listeners" }.flatMap { it.children }

  val registryDefaults: Map<String, String> by lazy {
    extensions("com.intellij.registryKey").associate { it["key"]!! to (it["defaultValue"] ?: "") }
  }

  fun loadClass(name: String): Class<*> = Class.forName(name, true, PluginXml::class.java.classLoader)
}
