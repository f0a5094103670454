/*
 * Builds the Kubernetes settings page as a column of titled groups, each hosting one settings
 * panel tied to the project. The page is built in createPanel, which the BoundConfigurable base
 * calls when it needs the component. The tool locations, configuration and logs panels are
 * registered with the configurable's disposable, so they are disposed together with the page. The
 * ephemeral debug container group is added only when kubectl debug support is enabled.
 */
package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.debug.isKubectlDebugSupportEnabled
import com.intellij.kubernetes.debug.recents.KubectlRecentDebugsSettingsPanel
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class KubernetesViewConfigurable(private val project: Project) :
  BoundConfigurable(
    KubernetesBundle.message("KubernetesViewConfigurable.displayName")
  ),
  KubernetesViewConfigurableInterface,
  ConfigurableWithId,
  SearchableConfigurable {

  /**
   * The same id serves both the ConfigurableWithId and the SearchableConfigurable contracts.
   */
  override fun getId() = "kubernetes.configurable.id"

  override fun createPanel(): DialogPanel =
    panel {
      val toolsPanel = KubernetesToolLocationsPanel(project)
      group(KubernetesBundle.message("KubernetesViewConfigurable.toolLocations.title")) {
        row {
          // The !! assumes the base class has set its disposable before createPanel runs and
          // throws otherwise; registering makes disposing the page dispose toolsPanel too.
          Disposer.register(disposable!!, toolsPanel)
          toCell(toolsPanel)
        }
      }
      group(KubernetesBundle.message("KubernetesViewConfigurable.configurationRow.title")) {
        row {
          val panel = KubernetesConfigurationSettingsPanel.createComponent(project)
          Disposer.register(disposable!!, panel)
          toCell(panel)
        }
      }
      group(KubernetesBundle.message("KubernetesViewConfigurable.podShellRow.title")) {
        row {
          toCell(KubernetesPodShellSettingsPanel(project))
        }
      }
      group(KubernetesBundle.message("KubernetesViewConfigurable.logsRow.title")) {
        row {
          val panel = KubernetesLogsSettingsPanel(project)
          Disposer.register(disposable!!, panel)
          toCell(panel)
        }
      }
      group(KubernetesBundle.message("KubernetesViewConfigurable.namespacesRow.title")) {
        row {
          toCell(KubernetesNamespacesSettingsPanel(project))
        }
      }

      group(KubernetesBundle.message("KubernetesViewConfigurable.kubectl.proxy.custom.options")) {
        row {
          toCell(KubernetesProxySettingsTable(project))
        }
      }

      // Checked once while the panel is built, so a change in debug support shows only after the
      // page is created again.
      if (isKubectlDebugSupportEnabled()) {
        group(KubernetesBundle.message("group.Kubernetes.EphemeralDebugContainer.text")) {
          row {
            toCell(KubectlRecentDebugsSettingsPanel(project))
          }
        }
      }
    }

  override fun getHelpTopic(): String {
    return "Kubernetes"
  }
}
