// Stand-in for the IDE host API: registry values, defaults from plugin.xml <registryKey>, overridden by -D<key>=<value>.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginXml

class RegistryValue(val key: String) {
  fun asString(): String = System.getProperty(key) ?: PluginXml.registryDefaults[key]
                           ?: throw MissingResourceException("Registry key $key is not defined")
  fun asBoolean(): Boolean = asString().toBoolean()

  class MissingResourceException(message: String) : RuntimeException(message)
}

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun stringValue(key: String): String = get(key).asString()
}
