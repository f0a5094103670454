package com.intellij.kubernetes.ui.intentions

import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModUpdateFileText

/** Puts the `# nonk8s` directive at the top of the file, so it is no longer treated as Kubernetes YAML. */
class MarkAsNonK8sFileModCommandAction : ModCommandAction {
  override fun getFamilyName(): String = KubernetesBundle.message("MarkAsNonK8sFileModCommandAction.family.name")

  override fun perform(context: ActionContext): ModCommand {
    val text = context.file.text
    // Prepended unconditionally, before any existing first line, directive or comment.
    return ModUpdateFileText(context.file.virtualFile, text, "# nonk8s\n$text")
  }
}
