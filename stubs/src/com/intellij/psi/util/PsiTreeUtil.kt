// Stand-in for the IDE host API: searches up and down the code-model tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
  /** The nearest ancestor (or the element itself when not strict) of the class, not looking above the file. */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var e = if (strict) element?.parent else element
    while (e != null) {
      if (aClass.isInstance(e)) return aClass.cast(e)
      if (e is PsiFile) return null
      e = e.parent
    }
    return null
  }

  /** The first descendant (depth first, the element itself excluded) of the class. */
  @JvmStatic
  fun <T : PsiElement> findChildOfType(element: PsiElement?, aClass: Class<T>): T? {
    for (child in element?.children ?: return null) {
      if (aClass.isInstance(child)) return aClass.cast(child)
      findChildOfType(child, aClass)?.let { return it }
    }
    return null
  }
}

inline fun <reified T : PsiElement> PsiElement.parentOfType(withSelf: Boolean = false): T? =
  PsiTreeUtil.getParentOfType(this, T::class.java, !withSelf)
