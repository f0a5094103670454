// Stand-in for the IDE host API: fleet's loggers, writing through the host Logger.
package fleet.util.logging

import com.intellij.openapi.diagnostic.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun error(t: Throwable) = logger.error(t)
  fun error(message: String) = logger.error(message)
}

object KLoggers {
  @JvmStatic
  fun logger(cls: KClass<*>): KLogger = KLogger(Logger.getInstance(cls.java))
}
