/*
 * Downloads a single tool binary and places it, executable, in a tools folder under the
 * application's state directory. Callers pick a distribution for the OS and CPU with
 * forThisMachine, and configure a BinaryInstaller with a name, a URL and an archive path. They
 * then call install, which does the work off the EDT and reports back on it. A success carries the
 * installed path; a failure carries a message built on demand.
 */
package com.intellij.kubernetes.install

import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.system.CpuArch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

sealed interface InstallationResult

class SuccessfulInstallation(val path: String) : InstallationResult

/**
 * The message is computed only when it is read, for example when the error is reported.
 */
class FailedInstallation(val message: () -> String) : InstallationResult

/** Where a tool is downloaded from for one CPU; [pathInArchive] is the binary inside a `.tar.gz`, empty for a bare binary. */
class ArchDistribution(val url: String, val pathInArchive: String)

/**
 * forThisMachine picks arm64 on ARM64 CPUs and amd64 on any other CPU.
 */
class OSDistribution(val amd64: ArchDistribution, val arm64: ArchDistribution)

/** The distribution of this machine's OS and CPU, if there is one. */
fun Map<String, OSDistribution>.forThisMachine(): ArchDistribution? =
  (if (SystemInfoRt.isMac) this["darwin"] else if (SystemInfoRt.isLinux) this["linux"] else null)
    ?.let { if (CpuArch.isArm64()) it.arm64 else it.amd64 }

/** Downloads a tool into the plug-in's tools folder and makes it executable. */
class BinaryInstaller private constructor(private val project: Project) {
  /**
   * Each supplier is called only when installSuspend runs, not when it is set.
   */
  private var binaryName: () -> String = { error("No binary name") }
  private var downloadUrl: () -> String = { error("No download URL") }
  private var pathInArchive: () -> String = { "" }

  fun withBinaryName(name: () -> String) = apply { binaryName = name }
  fun withDownloadUrl(url: () -> String) = apply { downloadUrl = url }
  fun withPathInArchive(path: () -> String) = apply { pathInArchive = path }

  /** Installs in the background and hands the result to [resultHandler] on the EDT; by default a failure is told to the user. */
  @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
  fun install(resultHandler: (InstallationResult) -> Unit = {
    if (it is FailedInstallation) KubernetesNotificationManager.getInstance(project).reportError(it.message(), message("notification.request.error.title"))
  }) {
    // Runs in GlobalScope, so the install is tied to no caller's lifetime.
    GlobalScope.launch {
      val result = installSuspend()
      // The handler runs on the EDT whether the install succeeded or failed.
      withContext(Dispatchers.EDT) { resultHandler(result) }
    }
  }

  suspend fun installSuspend(): InstallationResult = withContext(Dispatchers.IO) {
    try {
      // createDirectories returns the path, and it also succeeds when the folder already exists.
      val directory = Files.createDirectories(toolsDirectory())
      val target = directory.resolve(binaryName())
      // The download goes into the target folder first, so the final move stays on one file
      // system.
      val download = Files.createTempFile(directory, "download", null)
      URI(downloadUrl()).toURL().openStream().use { Files.copy(it, download, StandardCopyOption.REPLACE_EXISTING) }
      val inArchive = pathInArchive()
      // An empty archive path means the download is the binary itself.
      if (inArchive.isEmpty()) Files.move(download, target, StandardCopyOption.REPLACE_EXISTING)
      else {
        // Only the named entry is extracted, into the tools folder. tar's output goes to the JVM's
        // own streams.
        val exit = ProcessBuilder("tar", "-xzf", download.toString(), "-C", directory.toString(), inArchive).inheritIO().start().waitFor()
        // The archive is deleted before the exit check, so a failed extraction leaves no download
        // behind.
        Files.delete(download)
        check(exit == 0) { message("install.error.archive", inArchive) }
        // For example, tools/linux-amd64/helm is moved to tools/helm.
        Files.move(directory.resolve(inArchive), target, StandardCopyOption.REPLACE_EXISTING)
      }
      // The execute bit is set after the move on both paths, since a plain download has none.
      target.toFile().setExecutable(true)
      LOG.info("Installed ${binaryName()} to $target")
      SuccessfulInstallation(target.toString())
    }
    catch (e: Exception) {
      LOG.info("Cannot install ${binaryName()}", e)
      // Any failure in downloading, extracting or moving becomes a FailedInstallation instead of
      // propagating.
      FailedInstallation { message("install.error", binaryName(), e.message ?: e.javaClass.simpleName) }
    }
  }

  companion object {
    private val LOG = logger<BinaryInstaller>()

    fun create(project: Project) = BinaryInstaller(project)

    /**
     * A folder under the application's state directory, not under any project.
     */
    fun toolsDirectory(): Path = ApplicationManager.getApplication().stateDirectory.resolve("tools")
  }
}
