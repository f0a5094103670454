// Stand-in for the IDE host API: names a remote API by its interface; the host registry keys implementations by it.
package fleet.rpc

import kotlin.reflect.KClass

interface RemoteApiDescriptor<T : Any> {
  val apiClass: KClass<T>
}
