package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.api.ContextsConfiguration
import com.intellij.kubernetes.api.checkConfiguration
import com.intellij.kubernetes.api.readConfiguration
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.progress.forEachWithProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import java.util.concurrent.CancellationException

private val LOG = logger<ContextsTreeDialog>()

/**
 * Blocks the caller under a modal progress dialog until every kubeconfig file has been checked and
 * the valid ones read, and returns the merged contexts.
 */
fun readContexts(project: Project, kubeConfigFilesGetter: suspend () -> Collection<VirtualFile>): ContextsConfiguration {
  return runWithModalProgressBlocking(
    project,
    KubernetesBundle.message("group.Kubernetes.AddContexts.getting.contexts.progressTitle")
  ) {
    // The step end points 33, 66 and 100 split the bar into listing, checking and reading.
    reportSequentialProgress(100) { reporter ->
      val kubeConfigFiles = reporter.nextStep(33) {
        kubeConfigFilesGetter()
      }
      KubeConfig.markDirtyAndRefresh(kubeConfigFiles)
      // Keeps the getter's order and ignores duplicate files.
      val validConfigPaths = LinkedHashSet<VirtualFile>()
      reporter.nextStep(66) {
        kubeConfigFiles.forEachWithProgress { kubeConfigFile ->
          try {
            checkConfiguration(kubeConfigFile, project)
            validConfigPaths.add(kubeConfigFile)
          } catch (e: CancellationException) {
            // Cancellation is rethrown so the modal task can stop; every other failure is only
            // logged and drops that file.
            throw e
          } catch (e: Exception) {
            LOG.info(e.message)
          }
        }
      }
      reporter.nextStep(100) {
        // Errors from reading the valid files are logged while the partial configuration is still
        // returned.
        readConfiguration(validConfigPaths).let { (configuration, exceptions) ->
          exceptions.forEach { LOG.error(it) }
          configuration
        }
      }
    }
  }
}
