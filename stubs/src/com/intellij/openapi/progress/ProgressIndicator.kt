// Stand-in for the IDE host API: the progress of a long task (text, fraction, cancellation).
package com.intellij.openapi.progress


interface ProgressIndicator {
  var text: String?
  var fraction: Double
  val isCanceled: Boolean

  fun cancel()
}

/** An indicator nobody sees; it only remembers what it was told. */
open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile override var text: String? = null
  @Volatile override var fraction: Double = 0.0
  @Volatile override var isCanceled: Boolean = false
    protected set

  override fun cancel() { isCanceled = true }
}
