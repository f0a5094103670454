// Stand-in for the IDE host API: something that frees its resources when its parent goes.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
