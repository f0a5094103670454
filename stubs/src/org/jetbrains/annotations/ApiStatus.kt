// Stand-in for the IDE host API: the API status marks (markers only).
package org.jetbrains.annotations

class ApiStatus private constructor() {
  /** Not meant for use outside its own module. */
  @Retention(AnnotationRetention.BINARY)
  annotation class Internal
}
