package com.intellij.kubernetes.view.ui

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.ui.EditorTextField

/** A multi-line YAML editor over an in-memory file, so the text has a file and PSI behind it. */
fun createEditorTextField(project: Project): EditorTextField {
  // The .yaml name gives the file its YAML type; the text starts empty.
  val file = LightVirtualFile("kubeconfig.yaml", "")
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  // Null file type, not a viewer, not one-line mode: an editable multi-line field.
  return EditorTextField(document, project, null, false, false)
}

/** The grey hint the path field shows while empty. */
fun TextFieldWithBrowseButton.setEmptyText(text: String) {
  textField.emptyText.text = text
}
