// Stand-in for the IDE host API: a logger that writes to standard error.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  /**
   * Debug and trace output here both depend only on the host.debug system property, for every
   * category, whereas the host turns debug and trace on per category.
   */
  open val isDebugEnabled: Boolean get() = System.getProperty("host.debug") != null

  private fun write(level: String, message: String?, t: Throwable?) {
    System.err.println("$level [$category] ${message ?: ""}")
    // A throwable's stack trace is printed only for errors or while debug is on; otherwise just
    // its toString is printed, whereas the host logs the full trace for warnings too.
    if (t != null && (level == "ERROR" || isDebugEnabled)) t.printStackTrace()
    else if (t != null) System.err.println("  caused by: $t")
  }

  fun debug(message: String?) { if (isDebugEnabled) write("DEBUG", message, null) }
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun trace(message: String?) { if (isDebugEnabled) write("TRACE", message, null) }
  fun info(message: String?) = write("INFO", message, null)
  fun info(message: String?, t: Throwable?) = write("INFO", message, t)
  fun warn(message: String?) = write("WARN", message, null)
  fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.message, t)
  fun warnWithDebug(message: String?, t: Throwable) = write("WARN", message, t)
  // Like the host, an error is reported and does not throw.
  fun error(message: String?) = write("ERROR", message, null)
  fun error(message: String?, t: Throwable?) = write("ERROR", message, t)
  fun error(t: Throwable) = write("ERROR", t.message, t)
  fun assertTrue(value: Boolean, message: String? = null): Boolean {
    if (!value) error("Assertion failed: ${message ?: ""}")
    return value
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
