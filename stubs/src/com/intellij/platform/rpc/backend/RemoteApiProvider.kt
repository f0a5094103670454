// Stand-in for the IDE host API: backend registration of remote APIs, and a registry the host looks them up in.
package com.intellij.platform.rpc.backend

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }
}

/** On first use runs every registered [RemoteApiProvider]; each implementation is made once. */
object RemoteApis {
  private val implementations: Map<RemoteApiDescriptor<*>, Lazy<Any>> by lazy {
    val result = LinkedHashMap<RemoteApiDescriptor<*>, Lazy<Any>>()
    val sink = object : RemoteApiProvider.Sink {
      override fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
        result[descriptor] = lazy(implementation)
      }
    }
    for (provider in ExtensionPointName<RemoteApiProvider>("com.intellij.platform.rpc.backend.remoteApiProvider").extensionList) {
      with(provider) { sink.remoteApis() }
    }
    result
  }

  val descriptors: Set<RemoteApiDescriptor<*>> get() = implementations.keys

  fun <T : Any> get(descriptor: RemoteApiDescriptor<T>): T? = implementations[descriptor]?.value?.let { descriptor.apiClass.java.cast(it) }
}
