// Stand-in for the IDE host API: a container of lazily made services (the application or a project) with a message bus.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.reflect.Constructor
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

abstract class ComponentManager(private val level: String) : ServiceLookup(), Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val creating = Any()
  internal val persisted = mutableListOf<PersistentStateComponent<*>>()

  /** Root of the services' coroutine scopes; cancelled on dispose. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(level))

  val messageBus: MessageBus = MessageBus { listenerClass ->
    PluginXml.listeners(level).filter { it["topic"] == listenerClass }.map { instantiate(PluginXml.loadClass(it["class"]!!), this) }
  }

  /** Where persistent components of this container keep their JSON files. */
  abstract val stateDirectory: Path

  val isDisposed: Boolean get() = Disposer.isDisposed(this)

  private fun implementationOf(cls: Class<*>): Class<*> {
    val declared = PluginXml.extensions("com.intellij.${level}Service")
      .firstOrNull { (it["serviceInterface"] ?: it["serviceImplementation"]) == cls.name }
    // Only serviceImplementation is read, while the host picks headlessImplementation or
    // testServiceImplementation instead when running headless or under tests.
    return declared?.let { PluginXml.loadClass(it["serviceImplementation"]!!) } ?: cls
  }

  private fun isService(cls: Class<*>): Boolean {
    val annotation = cls.getAnnotation(Service::class.java)
    if (annotation != null) {
      val levels = annotation.value.map { it.name.lowercase() }.ifEmpty { listOf("application") }
      return levels.any { level.startsWith(it) }
    }
    return PluginXml.extensions("com.intellij.${level}Service").any { (it["serviceInterface"] ?: it["serviceImplementation"]) == cls.name }
  }

  override fun <T> findService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    if (!isService(serviceClass)) return null
    // A disposed container fails here with IllegalStateException, while the host throws its
    // AlreadyDisposedException.
    check(!isDisposed) { "$this is disposed" }
    synchronized(creating) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val instance = instantiate(implementationOf(serviceClass), this)
      if (instance is PersistentStateComponent<*>) {
        StateStorage.load(instance, stateDirectory)
        synchronized(persisted) { persisted += instance }
      }
      if (instance is Disposable) Disposer.register(this, instance)
      services[serviceClass] = instance
      return serviceClass.cast(instance)
    }
  }

  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let { serviceClass.cast(it) }

  fun saveSettings() {
    synchronized(persisted) { persisted.toList() }.forEach { StateStorage.save(it, stateDirectory) }
  }

  override fun dispose() {
    saveSettings()
    coroutineScope.cancel()
  }
}

/**
 * Makes a class the way the host makes services and extensions: constructors `()`, `(Project)`,
 * `(CoroutineScope)` or `(Project, CoroutineScope)`, private ones too, or a Kotlin `object`.
 */
fun instantiate(cls: Class<*>, container: ComponentManager?): Any {
  cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
  val owner = container ?: ApplicationManager.getApplication()
  val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
  for (constructor in constructors) {
    val args = constructor.parameterTypes.map { type ->
      when {
        type == Project::class.java -> owner as? Project ?: return@map null
        type == CoroutineScope::class.java -> owner.childScope(cls.name)
        else -> return@map null
      }
    }
    if (args.all { it != null }) {
      constructor.isAccessible = true
      @Suppress("UNCHECKED_CAST")
      return (constructor as Constructor<Any>).newInstance(*args.toTypedArray())
    }
  }
  error("No constructor of ${cls.name} can be called by the host")
}

private fun ComponentManager.childScope(name: String): CoroutineScope =
  CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[kotlinx.coroutines.Job]) + CoroutineName(name))

internal val LOG = Logger.getInstance(ComponentManager::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
                                            ?: error("${T::class.java.name} is not a service")

/**
 * Never suspends: it makes the service at once on the calling thread, while the host's
 * serviceAsync can suspend while the service is being initialised.
 */
suspend inline fun <reified T : Any> serviceAsync(): T = service<T>()

inline fun <reified T : Any> Project.service(): T = getService(T::class.java) ?: error("${T::class.java.name} is not a project service")

suspend inline fun <reified T : Any> Project.serviceAsync(): T = service<T>()
