// Stand-in for the IDE host API: topics whose publishers call every subscriber in turn.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.name, listenerClass)

  override fun toString() = displayName

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect() = dispose()
}

/** Listeners declared in plugin.xml are created on first publish through [declaredListeners]. */
class MessageBus(private val declaredListeners: (String) -> List<Any> = { emptyList() }) {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val declared = HashMap<String, List<Any>>()

  fun connect(): MessageBusConnection = Connection()

  fun connect(parentDisposable: Disposable): MessageBusConnection = Connection().also { Disposer.register(parentDisposable, it) }

  // Only this bus's own handlers get the call; the platform bus can also deliver a topic to child
  // buses, as the application bus does to project buses, by the topic's broadcast direction.
  private fun handlersOf(topic: Topic<*>): List<Any> {
    val fromXml = synchronized(declared) { declared.getOrPut(topic.listenerClass.name) { declaredListeners(topic.listenerClass.name) } }
    return fromXml + subscribers.filter { it.first === topic }.map { it.second }
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { self, method, args ->
      when (method.name) {
        "toString" -> "publisher of $topic"
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args?.get(0)
        else -> {
          for (handler in handlersOf(topic)) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              Logger.getInstance(MessageBus::class.java).error("Listener of $topic failed", e.targetException)
            }
          }
          null
        }
      }
    }
    return topic.listenerClass.cast(proxy)
  }

  private inner class Connection : MessageBusConnection {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val entry = topic to handler
      mine += entry
      subscribers += entry
    }

    override fun dispose() {
      subscribers.removeAll(mine.toSet())
      mine.clear()
    }
  }
}
