package com.intellij.kubernetes

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLScalar

// The call forms of [effectiveText] and [vfsFile]; a property and a function of one name cannot share a file.
fun getEffectiveText(scalar: YAMLScalar): String = scalar.effectiveText

/**
 * Null when the element's file has no virtual file behind it.
 */
fun getVfsFile(element: PsiElement): VirtualFile? = element.vfsFile
