// Stand-in for the IDE host API: navigation to a file, which opens it in an editor.
package com.intellij.ide.util

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class PsiNavigationSupport private constructor() {
  /** Opens [file]; the stand-in's editor has no caret, so [offset] is not used. */
  fun createNavigatable(project: Project, file: VirtualFile, offset: Int): Navigatable = object : Navigatable {
    override fun navigate(requestFocus: Boolean) {
      FileEditorManager.getInstance(project).openFile(file, requestFocus)
    }

    override fun toString() = "navigatable ${file.path}"
  }

  companion object {
    private val instance = PsiNavigationSupport()

    @JvmStatic
    fun getInstance(): PsiNavigationSupport = instance
  }
}
