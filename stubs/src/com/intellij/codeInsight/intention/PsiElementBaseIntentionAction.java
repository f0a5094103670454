// Stand-in for the IDE host API: an intention offered on the element at the caret.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

// Java, so that subclasses can read `text` for their own getText().
public abstract class PsiElementBaseIntentionAction {
  public abstract String getText();

  public abstract String getFamilyName();

  public abstract boolean isAvailable(Project project, Editor editor, PsiElement element);

  public abstract void invoke(Project project, Editor editor, PsiElement element);
}
