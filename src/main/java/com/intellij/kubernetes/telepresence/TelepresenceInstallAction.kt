/*
 * Offers to download and install the Telepresence binary for the current OS and CPU using
 * BinaryInstaller. The download links come from registry keys that are read once, into top-level
 * values, when this file's code is first initialised. There are two entry points. The interactive
 * one runs on the EDT, asks the user first and returns nothing. The suspend one asks nothing,
 * moves only its UI calls onto the EDT and returns the InstallationResult, so callers can react to
 * failure. Both log the same usage event, turn Windows users away to the documentation and pick
 * the link by OS, then by architecture.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.install.ArchDistribution
import com.intellij.kubernetes.install.BinaryInstaller
import com.intellij.kubernetes.install.FailedInstallation
import com.intellij.kubernetes.install.InstallationResult
import com.intellij.kubernetes.install.OSDistribution
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.lang.LangBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.system.CpuArch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shown in the upgrade dialog as the version that will be installed, next to the minimal required
 * one.
 */
private val telepresenceInstallVersion: String = Registry.stringValue("kubernetes.telepresence.install.version")
/**
 * Only macOS and Linux are keyed, so any other OS finds no entry and falls into the error path.
 */
private val distributions: Map<String, OSDistribution> = mapOf(
  "darwin" to OSDistribution(
    ArchDistribution(Registry.stringValue("kubernetes.telepresence.download.link.for.macos.amd64"), ""),
    ArchDistribution(Registry.stringValue("kubernetes.telepresence.download.link.for.macos.arm64"), "")
  ),
  "linux" to OSDistribution(
    ArchDistribution(Registry.stringValue("kubernetes.telepresence.download.link.for.linux.amd64"), ""),
    ArchDistribution(Registry.stringValue("kubernetes.telepresence.download.link.for.linux.arm64"), "")
  )
)

@RequiresEdt
fun downloadAndInstallTelepresenceInteractive(project: Project, asUpgrade: Boolean = false) {
  // Logged before any platform check or user choice, so Windows and cancelled attempts are counted
  // too.
  KubernetesUsageTriggerCollector.TELEPRESENCE_ACTION_TRIGGERED_EVENT.log(project, "telepresence-install")
  // On Windows the user only gets a message pointing to the online guide, and nothing is
  // downloaded.
  if (SystemInfoRt.isWindows) {
    val windowsDownloadUrl = "https://www.telepresence.io/docs/latest/quick-start/?os=windows"
    Messages.showInfoMessage(
      KubernetesBundle.message("dialog.Telepresence.install.suggest.win", windowsDownloadUrl),
      KubernetesBundle.message("dialog.Telepresence.install.telepresence.not.installed")
    )
    return
  }
  // Upgrade wording quotes the minimal required version and the version to install, while
  // first-install wording quotes neither.
  val dialog = if (asUpgrade) {
    MessageDialogBuilder.okCancel(
      KubernetesBundle.message("dialog.Telepresence.install.telepresence.upgrade"),
      KubernetesBundle.message("dialog.Telepresence.install.suggest.upgrade",
                               TelepresenceModel.MINIMAL_REQUIRED_VERSION, telepresenceInstallVersion))
  } else {
    MessageDialogBuilder.okCancel(
      KubernetesBundle.message("dialog.Telepresence.install.telepresence.not.installed"),
      KubernetesBundle.message("dialog.Telepresence.install.suggest"))
  }
  // ask returns false on Cancel or close, which leaves the system untouched.
  if (!dialog.yesText(LangBundle.message("button.install")).ask(project)) {
    return
  }
  val osDistribution = when {
    SystemInfoRt.isMac -> distributions["darwin"]
    SystemInfoRt.isLinux -> distributions["linux"]
    else -> null
  }
  // Reported as a notification instead of thrown, so the action simply ends.
  if (osDistribution == null) {
    KubernetesNotificationManager.getInstance(project).reportRequestError(
      IllegalStateException("Unable to find Telepresence distribution for platform: ${SystemInfoRt.OS_NAME}"))
    return
  }
  // Any CPU that is not arm64 gets the amd64 build, including 32-bit or other architectures.
  val archDistribution = when {
    CpuArch.isArm64() -> osDistribution.arm64
    else -> osDistribution.amd64
  }
  // Read into a local so the installer's lambda returns this fixed value.
  val downloadUrl = archDistribution.url
  BinaryInstaller.create(project)
    .withBinaryName { if (SystemInfoRt.isWindows) "telepresence.exe" else "telepresence" }
    .withDownloadUrl { downloadUrl }
    .install()
}

/**
 * Same flow as the interactive function, but without a confirmation dialog. Its UI calls run
 * inside Dispatchers.EDT so it can be called from a background coroutine.
 */
suspend fun downloadAndInstallTelepresence(project: Project): InstallationResult {
  KubernetesUsageTriggerCollector.TELEPRESENCE_ACTION_TRIGGERED_EVENT.log(project, "telepresence-install")
  if (SystemInfoRt.isWindows) {
    val windowsDownloadUrl = "https://www.telepresence.io/docs/latest/quick-start/?os=windows"
    withContext(Dispatchers.EDT) {
      Messages.showInfoMessage(
        KubernetesBundle.message("dialog.Telepresence.install.suggest.win", windowsDownloadUrl),
        KubernetesBundle.message("dialog.Telepresence.install.telepresence.not.installed")
      )
    }
    // Returns a failed result instead of just returning, so the caller learns that nothing was
    // installed.
    return FailedInstallation { KubernetesBundle.message("dialog.Telepresence.install.telepresence.not.installed") }
  }
  val osDistribution = when {
    SystemInfoRt.isMac -> distributions["darwin"]
    SystemInfoRt.isLinux -> distributions["linux"]
    else -> null
  }
  if (osDistribution == null) {
    withContext(Dispatchers.EDT) {
      KubernetesNotificationManager.getInstance(project).reportRequestError(
        IllegalStateException("Unable to find Telepresence distribution for platform: ${SystemInfoRt.OS_NAME}"))
    }
    return FailedInstallation { KubernetesBundle.message("dialog.Telepresence.install.telepresence.not.installed") }
  }
  val archDistribution = when {
    CpuArch.isArm64() -> osDistribution.arm64
    else -> osDistribution.amd64
  }
  val downloadUrl = archDistribution.url
  return BinaryInstaller.create(project)
    .withBinaryName { if (SystemInfoRt.isWindows) "telepresence.exe" else "telepresence" }
    .withDownloadUrl { downloadUrl }
    .installSuspend()
}
