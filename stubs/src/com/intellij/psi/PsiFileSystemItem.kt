// Stand-in for the IDE host API: a file or folder of a project, and the lookup of them.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiFileSystemItem {
  val virtualFile: VirtualFile
}

class PsiManager private constructor(private val project: Project) {
  /** The file's tree: YAML for `.yaml`/`.yml`, a plain file otherwise. */
  fun findFile(file: VirtualFile): PsiFile? =
    if (file.isDirectory || !file.isValid) null
    else FileDocumentManager.getInstance().getDocument(file)?.let { PsiDocumentManager.getInstance(project).getPsiFile(it) }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(file, project) else null

  companion object {
    /**
     * Gives a new manager each call, unlike the host's one per project.
     */
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}
