// Stand-in for the IDE host API: persistent components, kept as JSON in the container's state directory.
package com.intellij.openapi.components

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.nio.file.Files
import java.nio.file.Path

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT)

/**
 * Only DEFAULT exists here, and it changes nothing, while the host's RoamingType also has values
 * such as DISABLED and PER_OS.
 */
enum class RoamingType { DEFAULT }

internal object StateStorage {
  private val gson = GsonBuilder().setPrettyPrinting().create()

  private fun stateTypeOf(cls: Class<*>): Type {
    // A class that declares its getState() names the type there; otherwise it is the generic argument.
    cls.getMethod("getState").genericReturnType.let { if (it !is TypeVariable<*> && it != Any::class.java) return it }
    var type: Type? = cls
    while (type != null) {
      val raw = (type as? ParameterizedType)?.rawType as? Class<*> ?: type as Class<*>
      val candidates = listOfNotNull(raw.genericSuperclass) + raw.genericInterfaces
      for (candidate in candidates) {
        if (candidate is ParameterizedType && (candidate.rawType == PersistentStateComponent::class.java ||
                                               candidate.rawType == SerializablePersistentStateComponent::class.java)) {
          return candidate.actualTypeArguments[0]
        }
      }
      type = raw.genericSuperclass
    }
    error("No state type for ${cls.name}")
  }

  private fun location(component: Any, dir: Path): Pair<Path, String>? {
    val state = component.javaClass.getAnnotation(State::class.java) ?: return null
    val file = state.storages.firstOrNull()?.value?.ifEmpty { null } ?: "other.xml"
    return dir.resolve(file.substringBeforeLast('.') + ".json") to state.name
  }

  private fun read(file: Path): JsonObject =
    if (Files.isRegularFile(file)) JsonParser.parseString(Files.readString(file)).asJsonObject else JsonObject()

  fun load(component: PersistentStateComponent<*>, dir: Path) {
    if (component is SerializablePersistentStateComponent<*>) component.onChange = Runnable { save(component, dir) }
    val (file, name) = location(component, dir) ?: return
    val element = synchronized(this) { read(file).get(name) }
    if (element == null) {
      component.noStateLoaded()
      return
    }
    @Suppress("UNCHECKED_CAST")
    (component as PersistentStateComponent<Any>).loadState(gson.fromJson(element, stateTypeOf(component.javaClass)))
  }

  fun save(component: PersistentStateComponent<*>, dir: Path) {
    val (file, name) = location(component, dir) ?: return
    val state = component.getState() ?: return
    synchronized(this) {
      val all = read(file)
      // Writes every field of the state, while the host's XML serializer leaves out fields that
      // still hold their default values.
      all.add(name, gson.toJsonTree(state))
      Files.createDirectories(file.parent)
      Files.writeString(file, gson.toJson(all))
    }
  }
}
