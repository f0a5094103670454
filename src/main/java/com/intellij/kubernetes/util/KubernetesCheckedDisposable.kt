package com.intellij.kubernetes.util

import com.intellij.openapi.util.CheckedDisposable

/** A disposable that remembers it was disposed. */
class KubernetesCheckedDisposable : CheckedDisposable {
  @Volatile
  override var isDisposed: Boolean = false
    private set

  override fun dispose() {
    // One-way: once disposed it never reports false again, and a second dispose changes nothing.
    isDisposed = true
  }
}
