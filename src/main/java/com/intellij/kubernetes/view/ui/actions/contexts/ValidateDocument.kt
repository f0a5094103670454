/*
 * Writes the edited document's text into the file backing it, inside an EDT write action, and then
 * checks that file as a contexts configuration for the dialog's project. It returns the
 * configuration that check produces.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.api.ContextsConfiguration
import com.intellij.kubernetes.api.checkConfiguration
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

internal suspend fun validateDocument(
  document: Document,
  dialog: KubernetesPasteContextContentAction.PasteContextDialog
): ContextsConfiguration {
  // The document must be backed by a file, or the non-null assertion throws.
  val kubeConfigFile = FileDocumentManager.getInstance().getFile(document)!!
  // The text is saved before the check so that checkConfiguration reads the current editor content
  // rather than the older file bytes.
  edtWriteAction {
    kubeConfigFile.setBinaryContent(document.text.toByteArray())
  }
  return checkConfiguration(kubeConfigFile, dialog.project)
}
