// Stand-in for the IDE host API: a YAML file parsed into documents; for a file on disk, edits go to its document.
package org.jetbrains.yaml.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiElementBase
import org.jetbrains.yaml.parseYaml

/**
 * Files of the project (from `PsiDocumentManager.getPsiFile`) follow their document: they are parsed again when its text
 * changed, and every edit of the tree sets the document's text to the leaves' text. [save] writes it to disk.
 * Files made by `YAMLElementGenerator` live only in memory.
 */
class YAMLFile private constructor(virtualFile: VirtualFile, project: Project, private val inMemoryText: String?) : PsiFile(virtualFile, project) {
  private var parsedText: String? = null

  override fun kids(): MutableList<PsiElementBase> {
    if (parsedText == null) reparse(inMemoryText ?: documentText() ?: "")
    return super.kids()
  }

  val documents: List<YAMLDocument> get() = children.filterIsInstance<YAMLDocument>()

  override fun getText(): String {
    beforeRead()
    return leafText()
  }

  /** Writes the text of the tree to the document and saves documents to disk. */
  fun save() {
    if (inMemoryText != null) return
    treeChanged()
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  /** Each value directly in a document is re-indented to where it now starts, then the text is parsed again. */
  internal fun reformat() {
    for (document in documents) document.children.filterIsInstance<YAMLValue>().forEach { it.reindent() }
    reparse(leafText())
    treeChanged()
  }

  override fun treeChanged() {
    val text = leafText()
    parsedText = text
    if (inMemoryText == null) FileDocumentManager.getInstance().getDocument(virtualFile)?.setText(text)
  }

  private fun documentText(): String? = FileDocumentManager.getInstance().getDocument(virtualFile)?.text

  override fun beforeRead() {
    if (inMemoryText != null) return
    val text = documentText() ?: return
    if (text != parsedText) reparse(text)
  }

  private fun reparse(text: String) {
    parsedText = text
    rawSetChildren(parseYaml(text, ::createYamlNode))
  }

  override fun toString(): String = "YAMLFile:$name"

  companion object {
    /** The tree of a file of the project; get it from `PsiDocumentManager.getPsiFile`, which keeps one per file. */
    internal fun of(virtualFile: VirtualFile, project: Project): YAMLFile = YAMLFile(virtualFile, project, null)

    internal fun inMemory(virtualFile: VirtualFile, project: Project, text: String): YAMLFile = YAMLFile(virtualFile, project, text)
  }
}
