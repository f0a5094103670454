// Stand-in for the IDE host API: a predicate.
package com.intellij.openapi.util

fun interface Condition<T> {
  fun value(t: T): Boolean
}
