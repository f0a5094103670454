// Stand-in for the IDE host API: actions that describe their edit as a command, which the host then carries out.
package com.intellij.modcommand

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/** Where an action is invoked: the file and the caret offset. */
class ActionContext(val project: Project, val file: PsiFile, val offset: Int)

interface ModCommandAction {
  fun getFamilyName(): String
  fun perform(context: ActionContext): ModCommand
}

sealed interface ModCommand {
  /** What the host does with the command. */
  fun execute()
}

/** Replaces the text of a file's document. */
class ModUpdateFileText(val file: VirtualFile, oldText: String, val newText: String) : ModCommand {
  override fun execute() {
    FileDocumentManager.getInstance().getDocument(file)?.setText(newText)
  }
}
