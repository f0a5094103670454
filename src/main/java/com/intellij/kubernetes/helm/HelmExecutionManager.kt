/*
 * Asks a helm binary for its version and parses the answer into a SemVer.
 */
package com.intellij.kubernetes.helm

import com.intellij.kubernetes.wsl.WslOrNativePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.text.SemVer
import java.util.concurrent.TimeUnit

/** Runs helm for the project. */
@Service(Service.Level.PROJECT)
class HelmExecutionManager(private val project: Project) {
  /** The version `helm version` reports (`v3.15.2+g…` gives 3.15.2); null when helm fails or answers otherwise. */
  fun executeHelmVersion(helmPath: WslOrNativePath, indicator: ProgressIndicator): SemVer? = try {
    // The template makes helm print only the version. Stderr is merged into stdout so that the
    // error pipe cannot fill up unread.
    val process = ProcessBuilder(helmPath.commandLine + listOf("version", "--template", "{{.Version}}")).redirectErrorStream(true).start()
    // readText returns only once helm closes its output, so the 30-second wait below starts after
    // that.
    val output = process.inputStream.bufferedReader().readText().trim()
    // A timeout or a non-zero exit gives null, as does output that SemVer cannot parse, such as
    // error text.
    if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) parseHelmVersion(output) else null
  }
  catch (e: Exception) {
    LOG.info("helm version failed", e)
    null
  }

  companion object {
    private val LOG = logger<HelmExecutionManager>()

    /**
     * Output without a + is taken whole after the v is dropped, e.g. v3.14.0 gives 3.14.0.
     */
    fun parseHelmVersion(output: String): SemVer? = SemVer.parseFromText(output.removePrefix("v").substringBefore('+'))

    fun getInstance(project: Project): HelmExecutionManager = project.service()
  }
}
