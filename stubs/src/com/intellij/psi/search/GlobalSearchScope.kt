// Stand-in for the IDE host API: a set of files to search in.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class GlobalSearchScope private constructor(val files: Set<VirtualFile>) {
  companion object {
    /**
     * This stub ignores project; the platform's scope keeps it.
     */
    @JvmStatic fun filesScope(project: Project, files: Collection<VirtualFile>) = GlobalSearchScope(files.toSet())
  }
}
