// Stand-in for the IDE host API: the parent/child tree of disposables, disposed children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap

interface CheckedDisposable : Disposable {
  val isDisposed: Boolean
}

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  /**
   * A child registered under a disposed parent is disposed here; IntelliJ throws instead.
   */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      // A child registered under a parent that is already gone is disposed at once.
      if (isDisposed(parent)) null else {
        parents.put(child, parent)?.let { old -> children[old]?.remove(child) }
        children.getOrPut(parent) { mutableListOf() }.add(child)
      }
    } ?: dispose(child)
  }

  @JvmStatic
  fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty().toList()
    }
    kids.asReversed().forEach { dispose(it) }
    try {
      disposable.dispose()
    }
    catch (t: Throwable) {
      Logger.getInstance(Disposer::class.java).error(t)
    }
  }
}
