// Stand-in for the IDE host API: the kind of a tree node or token.
package com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}
