// Stand-in for the IDE host API: an element of the code-model tree (navigation, text, offsets and the edits the plug-in makes).
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

// Java, so that Kotlin callers see platform types (`parent.firstChild`, `element.text`) as with the real host.
public interface PsiElement {
  PsiElement getParent();
  PsiElement[] getChildren();
  PsiElement getFirstChild();
  PsiElement getLastChild();
  PsiElement getNextSibling();
  PsiElement getPrevSibling();
  String getText();
  /** Absolute in the file. */
  TextRange getTextRange();
  int getTextLength();
  ASTNode getNode();
  PsiFile getContainingFile();
  Project getProject();

  /** Appends a deep copy of the element and returns the copy. */
  PsiElement add(PsiElement element);
  /** Inserts a deep copy after the anchor (first when the anchor is null) and returns the copy. */
  PsiElement addAfter(PsiElement element, PsiElement anchor);
  /** Appends deep copies of the siblings first..last (inclusive) and returns the first copy. */
  PsiElement addRange(PsiElement first, PsiElement last);
  /** Puts a deep copy of the element in this one's place and returns the copy. */
  PsiElement replace(PsiElement element);
  void delete();
}
