// Stand-in for the IDE host API: a named write command, run on the EDT (the stand-in keeps no undo history).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION }

abstract class WriteCommandAction private constructor() {
  class Builder internal constructor(val project: Project?) {
    var name: String? = null
      private set

    fun withName(name: String?): Builder = apply { this.name = name }
    fun shouldRecordActionForActiveDocument(value: Boolean): Builder = this
    fun withGlobalUndo(): Builder = this
    fun withUndoConfirmationPolicy(policy: UndoConfirmationPolicy): Builder = this
  }

  companion object {
    @JvmStatic
    fun writeCommandAction(project: Project?): Builder = Builder(project)
  }
}

/** Runs [action] on the EDT (waiting for it when called from elsewhere) and returns its value. */
fun <T> WriteCommandAction.Builder.execute(action: () -> T): T {
  // Takes no write lock or command around action, unlike the host.
  if (EventQueue.isDispatchThread()) return action()
  var result: Result<T>? = null
  try {
    SwingUtilities.invokeAndWait { result = runCatching(action) }
  }
  catch (e: InvocationTargetException) {
    throw e.targetException
  }
  return result!!.getOrThrow()
}
