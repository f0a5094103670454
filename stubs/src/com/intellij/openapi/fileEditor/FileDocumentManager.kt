// Stand-in for the IDE host API: one document per file, read from the file and written back on save.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.IdentityHashMap

class FileDocumentManager private constructor() {
  private val documents = HashMap<VirtualFile, Document>()
  private val files = IdentityHashMap<Document, VirtualFile>()
  // The text each document last had in common with its file.
  private val savedTexts = IdentityHashMap<Document, String>()

  fun getDocument(file: VirtualFile): Document? {
    // Binary files get a document here too, unlike the IDE, which gives null for them.
    if (file.isDirectory || !file.isValid) return null
    val diskText = VfsUtilCore.loadText(file)
    val (document, follow) = synchronized(this) {
      val existing = documents[file]
      if (existing == null) {
        val created = Document(diskText)
        documents[file] = created
        files[created] = file
        savedTexts[created] = diskText
        created to false
      }
      else {
        // A document without unsaved changes follows its file.
        val unchanged = existing.text == savedTexts[existing]
        if (unchanged) savedTexts[existing] = diskText
        existing to unchanged
      }
    }
    if (follow) document.setText(diskText)
    return document
  }

  fun getFile(document: Document): VirtualFile? = synchronized(this) { files[document] }

  /** Writes every document with unsaved changes to its file. */
  fun saveAllDocuments() {
    val changed = synchronized(this) { files.entries.filter { (document, _) -> document.text != savedTexts[document] } }
    for ((document, file) in changed) {
      val text = document.text
      file.setBinaryContent(text.toByteArray(file.charset))
      synchronized(this) { savedTexts[document] = text }
    }
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
