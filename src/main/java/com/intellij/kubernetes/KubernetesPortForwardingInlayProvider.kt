/*
 * Supplies port-forwarding inlay hints to the editor's inlay-hints framework. The provider has no
 * settings of its own. For each file it hands back a ContainerPortInlayCollector only when the
 * file passes isKubernetesYaml.
 */
package com.intellij.kubernetes

import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

val KEY: SettingsKey<NoSettings> = SettingsKey("kubernetes.port.forwarding")

/** Port-forward inlays after the ports of the resources in Kubernetes YAML files. */
class KubernetesPortForwardingInlayProvider : InlayHintsProvider<NoSettings> {
  override val key: SettingsKey<NoSettings> get() = KEY
  override val name: String get() = KubernetesBundle.message("KubernetesPortForwardingInlayProvider.provider.name")

  override fun createSettings() = NoSettings()

  // A null collector leaves the file without these hints, so YAML without apiVersion and kind, or
  // with a leading `# nonk8s` comment, gets none.
  override fun getCollectorFor(file: PsiFile, editor: Editor, settings: NoSettings, sink: InlayHintsSink): InlayHintsCollector? =
    if (file.isKubernetesYaml) ContainerPortInlayCollector() else null
}
