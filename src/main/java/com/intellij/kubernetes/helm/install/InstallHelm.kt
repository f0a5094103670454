/*
 * Chooses the helm download for this machine from registry settings and hands it to
 * BinaryInstaller.
 */
package com.intellij.kubernetes.helm.install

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

/** Helm comes as a `.tar.gz` holding `<os>-<arch>/helm`; a URL to a bare binary (no `.tar.gz`) is taken as it is. */
private fun distribution(os: String, arch: String): ArchDistribution {
  // There is one registry key per OS and CPU, e.g. kubernetes.helm.download.link.for.linux.arm64.
  val url = Registry.stringValue("kubernetes.helm.download.link.for.$os.$arch")
  // macos becomes darwin in the archive folder name, so a macos arm64 .tar.gz yields
  // darwin-arm64/helm.
  return ArchDistribution(url, if (url.endsWith(".tar.gz")) "${if (os == "macos") "darwin" else os}-$arch/helm" else "")
}

fun installHelm(project: Project, resultHandler: (InstallationResult) -> Unit, indicator: ProgressIndicator) {
  // Only macOS and Linux are offered. The map keys are the names that forThisMachine looks up.
  val distributions = mapOf("darwin" to OSDistribution(distribution("macos", "amd64"), distribution("macos", "arm64")),
                            "linux" to OSDistribution(distribution("linux", "amd64"), distribution("linux", "arm64")))
  // On any other OS the handler gets a failure at once, and nothing is downloaded.
  val target = distributions.forThisMachine() ?: return resultHandler(FailedInstallation { message("install.error.platform", "helm") })
  BinaryInstaller.create(project).withBinaryName { "helm" }.withDownloadUrl { target.url }.withPathInArchive { target.pathInArchive }
    .install(resultHandler)
}
