// Stand-in for the IDE host API: a file of a project as the code model sees it (here: its file and text).
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

open class PsiFile(val virtualFile: VirtualFile, val project: Project) {
  open val name: String get() = virtualFile.name

  /** The text of the file's document, with unsaved changes. */
  open val text: String get() = FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: VfsUtilCore.loadText(virtualFile)

  override fun toString(): String = "PsiFile:$name"
}
