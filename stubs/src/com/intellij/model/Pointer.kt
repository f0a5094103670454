// Stand-in for the IDE host API: a reference that finds its target again after the tree has been re-parsed.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?
}
