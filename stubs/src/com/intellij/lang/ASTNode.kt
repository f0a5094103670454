// Stand-in for the IDE host API: the syntax node behind an element (here: just its element type).
package com.intellij.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

class ASTNode(val psi: PsiElement, val elementType: IElementType) {
  val text: String get() = psi.text
}
