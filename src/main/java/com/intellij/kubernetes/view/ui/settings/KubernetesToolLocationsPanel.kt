/*
 * A settings panel where the user picks the kubectl and Helm executables, then checks or installs
 * each one with a test button. Each path field has a file browser, and its placeholder shows the
 * default path. A test button runs the tool's version command against the entered path, or against
 * the default path when the field is blank. isModified, apply and reset compare the fields with
 * the global settings, write them to those settings and load them back, and a blank field stands
 * for null throughout.
 */
package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.api.KubectlExecutor
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.getDefaultHelmPath
import com.intellij.kubernetes.api.settings.getDefaultKubectlPath
import com.intellij.kubernetes.helm.HelmExecutionManager
import com.intellij.kubernetes.helm.install.installHelm
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.install.kubectl.installKubectl
import com.intellij.kubernetes.util.KubernetesCheckedDisposable
import com.intellij.kubernetes.view.ui.setEmptyText
import com.intellij.kubernetes.wsl.WslOrNativePath
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.util.text.SemVer

class KubernetesToolLocationsPanel(private val project: Project)
  : KubernetesGridBagSettingsPanel(), CheckedDisposable by KubernetesCheckedDisposable() {

  private val kubectlPathSelector =
    TextFieldWithBrowseButton(null, this).apply {
      addBrowseFolderListener(
        project,
        FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
          .withTitle(KubernetesBundle.message("KubernetesToolLocationsPanel.selectKubectlExecutable.title")))
    }

  /**
   * The kubectl version is the text after "gitVersion:" on the first trimmed output line that
   * holds it. For example, "  gitVersion: v1.28.2" yields " v1.28.2", leading space kept. Lines
   * without the marker map to "" and are skipped. If no line matches, the result is a message that
   * embeds the raw response, and nothing is thrown.
   */
  private val testKubectlButton =
    KubernetesTestButtonComponent(
      tool = KubernetesTool.Kubectl,
      setPath = { installationPath ->
        setKubectlPath(installationPath)
      },
      installTool = { resultHandler ->
        installKubectl(project, resultHandler, EmptyProgressIndicator())
      },
      getVersion = {
        val executor = KubectlExecutor.getInstanceAsync(project)
        val response = executor.getVersion(getActualKubectlPath())
        response
          .lineSequence()
          .map { line -> line.trim() }
          .map { line -> line.substringAfter("gitVersion:", "") }
          .firstOrNull { value -> value.isNotBlank() }
        ?: KubernetesBundle.message("KubernetesToolLocationsPanel.kubectl.version.unrecognized.message", response)
      })

  private val helmPathSelector =
    TextFieldWithBrowseButton(null, this).apply {
      addBrowseFolderListener(
        project,
        FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
          .withTitle(KubernetesBundle.message("KubernetesToolLocationsPanel.selectHelmExecutable.title")))
    }

  /**
   * Unlike kubectl, a null Helm version becomes a thrown RuntimeException rather than a returned
   * message.
   */
  private val testHelmButton =
    KubernetesTestButtonComponent(
      tool = KubernetesTool.Helm,
      setPath = { installationPath ->
        setHelmPath(installationPath)
      },
      installTool = { resultHandler ->
        installHelm(project, resultHandler, EmptyProgressIndicator())
      },
      getVersion = {
        getHelmVersion()?.toString()
          ?: throw RuntimeException(KubernetesBundle.message("KubernetesToolLocationsPanel.helm.not.found.text"))
      })

  init {
    // configure placeholders
    kubectlPathSelector.setEmptyText(getDefaultKubectlPath())
    helmPathSelector.setEmptyText(getDefaultHelmPath())
    // lay out labels, path selectors and test buttons
    val gridBag = createGridBag()
    add(this, KubernetesBundle.message("KubernetesToolLocationsPanel.kubectlPathLabel.text"), kubectlPathSelector, gridBag)
    coverLineDefaultVGap(this, testKubectlButton, gridBag)
    add(this, KubernetesBundle.message("KubernetesToolLocationsPanel.helmPathLabel.text"), helmPathSelector, gridBag)
    coverLineDefaultVGap(this, testHelmButton, gridBag)
  }

  /**
   * A fresh EmptyProgressIndicator is passed, so this call shows no progress to the user.
   */
  private fun getHelmVersion(): SemVer? {
    return HelmExecutionManager.getInstance(project)
      .executeHelmVersion(getActualHelmPath(), EmptyProgressIndicator())
  }

  /**
   * Both sides may be null, since a blank field reads as null. A stored null therefore counts as
   * unmodified when its field is empty or whitespace.
   */
  override fun isModified(): Boolean {
    val kubernetesSettings = KubernetesApiGlobalSettings.getInstance()
    return kubernetesSettings.kubectlPathString != getKubectlPath() ||
           kubernetesSettings.helmPathString != getHelmPath()
  }

  /**
   * Blank fields are stored as null rather than as empty strings, which keeps isModified false
   * right after apply.
   */
  override fun apply() {
    val kubernetesSettings = KubernetesApiGlobalSettings.getInstance()
    kubernetesSettings.kubectlPathString = getKubectlPath()
    kubernetesSettings.helmPathString = getHelmPath()
  }

  override fun reset() {
    val kubernetesSettings = KubernetesApiGlobalSettings.getInstance()
    setKubectlPath(kubernetesSettings.kubectlPathString)
    setHelmPath(kubernetesSettings.helmPathString)
  }

  /**
   * ifBlank also turns whitespace-only input into null, so such input falls back to the default
   * path.
   */
  private fun getKubectlPath(): String? = kubectlPathSelector.text.ifBlank { null }
  private fun setKubectlPath(value: String?) {
    kubectlPathSelector.text = value
  }
  /**
   * WslOrNativePath.create receives the typed path or, when the field is blank, the default
   * kubectl path.
   */
  private fun getActualKubectlPath(): WslOrNativePath {
    return WslOrNativePath.create(getKubectlPath() ?: getDefaultKubectlPath())
  }

  private fun getHelmPath(): String? = helmPathSelector.text.ifBlank { null }
  private fun setHelmPath(value: String?) {
    helmPathSelector.text = value
  }
  /**
   * Mirrors getActualKubectlPath for Helm. getHelmVersion uses it, so the Helm test button checks
   * the same path that a blank field implies.
   */
  private fun getActualHelmPath(): WslOrNativePath {
    return WslOrNativePath.create(getHelmPath() ?: getDefaultHelmPath())
  }
}
