// Stand-in for the IDE host API: YAML elements made by parsing small texts in memory.
package org.jetbrains.yaml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLFile

class YAMLElementGenerator private constructor(private val project: Project) {
  /** A file that belongs to no disk file; empty text gives one empty document. */
  fun createDummyYamlWithText(text: String): YAMLFile = YAMLFile.inMemory(LightVirtualFile("dummy.yaml", text), project, text)

  /** A line break token. */
  fun createEol(): PsiElement = createDummyYamlWithText("\n").lastChild

  /** A `---` token (without line break). */
  fun createDocumentMarker(): PsiElement = createDummyYamlWithText("---").documents.single().firstChild

  companion object {
    @JvmStatic
    fun getInstance(project: Project): YAMLElementGenerator = YAMLElementGenerator(project)
  }
}
