// Stand-in for the IDE host API: a file of a project as the code model sees it (its file and text; YAML files have a tree).
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.tree.IElementType

open class PsiFile(override val virtualFile: VirtualFile, private val fileProject: Project) : PsiElementBase(FILE), PsiFileSystemItem {
  open val name: String get() = virtualFile.name
  open val originalFile: PsiFile get() = this

  override fun getProject(): Project = fileProject

  /** The text of the file's document, with unsaved changes. */
  override fun getText(): String = FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: VfsUtilCore.loadText(virtualFile)

  /**
   * Null in this stub, unlike the host, where a file's parent is its directory.
   */
  override fun getParent(): PsiElement? = null
  override fun copyNode(): PsiElementBase = throw UnsupportedOperationException("copying a file")

  override fun toString(): String = "PsiFile:$name"

  private companion object {
    val FILE = IElementType("FILE")
  }
}
