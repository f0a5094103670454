/*
 * Provides building blocks for the settings page. A grid-bag base lays out label/component rows,
 * an enum names the tools, and a Test button checks a tool and offers to install it when the check
 * fails. Row.toCell binds a settings part's isModified, apply and reset to its page cell. The test
 * calls getVersion on the IO dispatcher and updates its labels back on the EDT, through a
 * coroutine scope the component holds.
 */
package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.install.FailedInstallation
import com.intellij.kubernetes.install.InstallationResult
import com.intellij.kubernetes.install.SuccessfulInstallation
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** The Kubernetes settings page. */
interface KubernetesViewConfigurableInterface : Configurable

/** A settings part laid out as label and component rows. */
abstract class KubernetesGridBagSettingsPanel : KubernetesSettingsPanel(GridBagLayout()) {
  /**
   * Starts at row 0. Each add call moves the constraints down one row, so one instance is meant to
   * be shared across all the calls for a panel.
   */
  fun createGridBag() = GridBagConstraints().apply { gridy = 0; insets = Insets(2, 2, 2, 2) }

  fun add(panel: JPanel, label: String, component: JComponent, gb: GridBagConstraints) {
    // The same constraints object is mutated for the label and then for the component. For this
    // reason gridwidth, weightx and fill are set again on every call, so values left by the
    // previous row cannot leak into this one.
    panel.add(JLabel(label), gb.apply { gridx = 0; gridwidth = 1; weightx = 0.0; fill = GridBagConstraints.NONE; anchor = GridBagConstraints.WEST })
    panel.add(component, gb.apply { gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
    gb.gridy++
  }

  fun coverLineDefaultVGap(panel: JPanel, component: JComponent, gb: GridBagConstraints) {
    // REMAINDER makes the component span every column of its row.
    panel.add(component, gb.apply { gridx = 0; gridwidth = GridBagConstraints.REMAINDER; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
    gb.gridy++
  }
}

enum class KubernetesTool(val displayName: String) { Kubectl("kubectl"), Helm("Helm") }

/** "Test" shows the tool's version or the error, and offers to install the tool when the test fails. */
class KubernetesTestButtonComponent(
  private val tool: KubernetesTool,
  private val setPath: (String) -> Unit,
  private val installTool: ((InstallationResult) -> Unit) -> Unit,
  private val getVersion: suspend () -> String,
) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)) {
  /**
   * SupervisorJob keeps one failed launch from cancelling later tests. Dispatchers.EDT makes the
   * label updates run on the UI thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  private val result = JLabel()
  private val install = JButton(message("KubernetesTestButtonComponent.install", tool.displayName)).apply { isVisible = false }

  init {
    add(JButton(message("KubernetesTestButtonComponent.test")).apply { addActionListener { test() } })
    add(result)
    add(install)
    install.addActionListener {
      install.isVisible = false
      result.text = message("KubernetesTestButtonComponent.installing", tool.displayName)
      // A successful install stores the new path and tests again. That repeat test also decides
      // from the new outcome whether the install button shows.
      installTool { outcome ->
        when (outcome) {
          is SuccessfulInstallation -> {
            setPath(outcome.path)
            test()
          }
          is FailedInstallation -> result.text = outcome.message()
        }
      }
    }
  }

  fun test() {
    result.text = message("KubernetesTestButtonComponent.testing")
    scope.launch {
      // runCatching turns any failure of getVersion into a Result, so the error is displayed
      // instead of thrown.
      val outcome = withContext(Dispatchers.IO) { runCatching { getVersion() } }
      // On success the label shows the tool name with the trimmed version text. On failure it
      // shows the exception message, or its toString when the message is null.
      result.text = outcome.fold({ message("KubernetesTestButtonComponent.version", tool.displayName, it.trim()) }, { it.message ?: it.toString() })
      install.isVisible = outcome.isFailure
    }
  }

  /** What the test shows. */
  val resultText: String get() = result.text
}

/** A settings part in a row of the page; a [KubernetesSettingsPanel] is applied and reset with the page. */
fun <T : JComponent> Row.toCell(component: T): Cell<T> {
  val cell = cell(component).align(AlignX.FILL)
  // Only settings parts get these bindings; any other component is simply placed in the cell.
  if (component is KubernetesSettingsPanel) {
    cell.onIsModified { component.isModified() }.onApply { component.apply() }.onReset { component.reset() }
  }
  return cell
}
