/*
 * Selects the kubectl download for this machine from registry settings and installs it through
 * BinaryInstaller.
 */
package com.intellij.kubernetes.install.kubectl

import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.install.ArchDistribution
import com.intellij.kubernetes.install.BinaryInstaller
import com.intellij.kubernetes.install.FailedInstallation
import com.intellij.kubernetes.install.InstallationResult
import com.intellij.kubernetes.install.OSDistribution
import com.intellij.kubernetes.install.forThisMachine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

/**
 * kubectl is downloaded as a bare binary, so the archive path is empty. The URL comes from a key
 * such as kubernetes.kubectl.download.link.for.macos.arm64.
 */
private fun distribution(os: String, arch: String) = ArchDistribution(Registry.stringValue("kubernetes.kubectl.download.link.for.$os.$arch"), "")

/** Downloads kubectl for this machine in the background; the handler gets the result. */
fun installKubectl(project: Project, resultHandler: (InstallationResult) -> Unit, indicator: ProgressIndicator) {
  // macOS and Linux only, keyed by the names that forThisMachine looks up.
  val distributions = mapOf("darwin" to OSDistribution(distribution("macos", "amd64"), distribution("macos", "arm64")),
                            "linux" to OSDistribution(distribution("linux", "amd64"), distribution("linux", "arm64")))
  // On any other OS the handler receives a failure, and nothing is downloaded.
  val target = distributions.forThisMachine() ?: return resultHandler(FailedInstallation { message("install.error.platform", "kubectl") })
  // There is no withPathInArchive call, so the downloaded file is moved straight to kubectl.
  BinaryInstaller.create(project).withBinaryName { "kubectl" }.withDownloadUrl { target.url }.install(resultHandler)
}
