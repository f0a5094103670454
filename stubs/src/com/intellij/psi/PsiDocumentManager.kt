// Stand-in for the IDE host API: the code-model file of a document (one per file of the project).
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.yaml.psi.YAMLFile

@Service(Service.Level.PROJECT)
class PsiDocumentManager private constructor(private val project: Project) {
  private val files = HashMap<VirtualFile, PsiFile>()

  /** The file of a document that belongs to a file (a [YAMLFile] for `.yaml`/`.yml`), else null. */
  fun getPsiFile(document: Document): PsiFile? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    return synchronized(files) { files.getOrPut(file) { if (file.extension in YAML_EXTENSIONS) YAMLFile.of(file, project) else PsiFile(file, project) } }
  }

  companion object {
    private val YAML_EXTENSIONS = setOf("yaml", "yml")

    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)!!
  }
}
