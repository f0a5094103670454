// Stand-in for the IDE host API: a token of the code-model tree (a leaf holding its text) and the comment token.
package com.intellij.psi.impl.source.tree

import com.intellij.psi.PsiComment
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.tree.IElementType

open class LeafPsiElement(type: IElementType, text: String) : PsiElementBase(type) {
  /** Formatters change indents in place. */
  var leafText: String = text

  override fun getText(): String = leafText
  override fun appendLeaves(out: StringBuilder) { out.append(leafText) }
  override fun copyNode(): PsiElementBase = LeafPsiElement(elementType, leafText)
  override fun toString(): String = "$elementType(${leafText.replace("\n", "\\n")})"
}

class PsiCommentImpl(type: IElementType, text: String) : LeafPsiElement(type, text), PsiComment {
  override fun copyNode(): PsiElementBase = PsiCommentImpl(elementType, leafText)
}
