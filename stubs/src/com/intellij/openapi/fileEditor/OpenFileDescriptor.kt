// Stand-in for the IDE host API: a place in a file; navigating opens the file in the stand-in's editor window.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val offset: Int = -1) : Navigatable {
  /**
   * The offset is ignored, unlike the IDE, which moves the caret there.
   */
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
  }
}
