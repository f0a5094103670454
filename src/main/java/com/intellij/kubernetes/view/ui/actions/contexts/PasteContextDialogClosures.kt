package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.codeInspection.InspectionProfile
import com.intellij.codeInspection.ex.InspectionProfileWrapper
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import java.util.function.Function

/** OK is possible once there is text to check. */
internal class KubernetesPasteContextContentActionPasteContextDialogClosure(
  private val dialog: KubernetesPasteContextContentAction.PasteContextDialog,
) : DocumentListener {
  override fun documentChanged(event: DocumentEvent) {
    // Text of only whitespace keeps OK disabled.
    dialog.isOKActionEnabled = event.document.text.isNotBlank()
  }
}

/** The inspections of the pasted text: the dialog's own copy of the profile. */
internal class KubernetesPasteContextContentActionPasteContextDialogShowClosure(
  private val dialog: KubernetesPasteContextContentAction.PasteContextDialog,
) : Function<InspectionProfile, InspectionProfileWrapper> {
  /**
   * The profile handling is left entirely to the dialog.
   */
  override fun apply(profile: InspectionProfile): InspectionProfileWrapper = dialog.customizeInspectionProfile(profile)
}
