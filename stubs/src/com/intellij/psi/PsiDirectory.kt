// Stand-in for the IDE host API: a folder of a project as the code model sees it.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiDirectory(override val virtualFile: VirtualFile, val project: Project) : PsiFileSystemItem {
  val name: String get() = virtualFile.name
}
