// Stand-in for the IDE host API: a short, unique way to show a file's path.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Paths

/**
 * The scope is ignored here, unlike in the IDE.
 */
class UniqueVFilePathBuilder private constructor() {
  /** The path relative to the project folder, which is unique among the scope's files too. */
  fun getUniqueVirtualFilePath(project: Project, file: VirtualFile, scope: GlobalSearchScope): String =
    Paths.get(project.basePath).relativize(file.toNioPath()).toString()

  companion object {
    private val instance = UniqueVFilePathBuilder()
    @JvmStatic fun getInstance() = instance
  }
}
