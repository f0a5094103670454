// Stand-in for the IDE host API: smart pointers, which find their element again in the re-parsed tree of its file.
package com.intellij.psi

import com.intellij.model.Pointer

/** Points at the element of the same class that starts at the same offset of the file's current tree. */
fun <T : PsiElement> T.createSmartPointer(): Pointer<T> {
  val file = containingFile
  val start = textRange.startOffset
  val type = javaClass
  fun find(element: PsiElement): T? =
    if (type.isInstance(element) && element.textRange.startOffset == start) type.cast(element)
    else element.children.firstNotNullOfOrNull { if (it.textRange.endOffset >= start) find(it) else null }
  return Pointer { file?.let(::find) }
}
