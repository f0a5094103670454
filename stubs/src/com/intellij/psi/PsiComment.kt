// Stand-in for the IDE host API: a comment of the code-model tree.
package com.intellij.psi

interface PsiComment : PsiElement
