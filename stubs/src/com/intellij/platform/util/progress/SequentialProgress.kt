// Stand-in for the IDE host API: progress reported in steps; the stand-in has no bar, so the steps just run in turn.
package com.intellij.platform.util.progress

/** Runs the steps of a task whose whole is [size] units; each step ends at a point of that scale. */
class SequentialProgressReporter internal constructor(val size: Int) {
  /**
   * endFraction is ignored here, unlike the host.
   */
  suspend fun <T> nextStep(endFraction: Int, action: suspend () -> T): T = action()
}

suspend fun <T> reportSequentialProgress(size: Int = 100, action: suspend (reporter: SequentialProgressReporter) -> T): T =
  action(SequentialProgressReporter(size))

/** Runs [action] for each item in turn. */
suspend fun <T> Collection<T>.forEachWithProgress(action: suspend (T) -> Unit) {
  for (item in this) action(item)
}
