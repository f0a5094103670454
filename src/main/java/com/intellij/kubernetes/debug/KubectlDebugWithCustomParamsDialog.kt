/*
 * Builds and runs a dialog that assembles `kubectl debug` parameters: target container, image and
 * free-form options, with a read-only preview of the command. Each combo selection change or text
 * edit calls `refresh`, which rebuilds the parameters through `current`, rewrites the preview and
 * re-runs validation. On OK, the parameters are captured, the dialog closes, and the command runs
 * in the background on the API model's coroutine scope. Any failure is turned into a message and
 * shown in an error dialog on the EDT.
 */
package com.intellij.kubernetes.debug

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.InternalError
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemBeforeExecution
import com.intellij.kubernetes.debug.KubectlDebugCommandExecutionProblem.ProblemDuringExecution
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import io.kubernetes.client.openapi.models.V1Container
import io.kubernetes.client.openapi.models.V1Pod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.swing.JComponent
import com.intellij.openapi.diagnostic.logger
import com.intellij.ui.components.JBTextField
import javax.swing.AbstractListModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

private val LOG = logger<KubectlDebugWithCustomParamsDialog>()

/**
 * Combo box models report selection changes as list-data events, so all three event kinds go to
 * the same callback.
 */
private fun AbstractListModel<*>.addSelectionChangedListener(listener: () -> Unit) {
  addListDataListener(object : ListDataListener {
    override fun intervalAdded(e: ListDataEvent?) = listener()
    override fun intervalRemoved(e: ListDataEvent?) = listener()
    override fun contentsChanged(e: ListDataEvent?) = listener()
  })
}

/**
 * Insert, remove and attribute changes all trigger the callback, so typing, pasting or clearing
 * each refreshes the preview.
 */
private fun JBTextField.addContentChangedListener(listener: () -> Unit) = document.addDocumentListener(object : DocumentListener {
  override fun insertUpdate(e: DocumentEvent?) = listener()
  override fun removeUpdate(e: DocumentEvent?) = listener()
  override fun changedUpdate(e: DocumentEvent?) = listener()
})

/**
 * `kubectl debug` with parameters the user chooses: the target container (preset to the selected
 * one), the image (busybox) and further options, with the command shown as it will run.
 */
class KubectlDebugWithCustomParamsDialog(
  private val project: Project,
  private val apiModel: KubernetesApiModelInterface,
  private val pod: V1Pod,
  container: V1Container?,
) : DialogWrapper(project) {
  // Only names of non-ephemeral containers are offered, and containers without a name are dropped.
  // The preset is the passed container's name, else the first non-ephemeral container's name. For
  // a pod with `app` and `sidecar` and no container passed, `app` is preselected.
  private val targets = CollectionComboBoxModel(getContainersExceptEphemeral(pod).mapNotNull { it.name },
                                                container?.name ?: getContainersExceptEphemeral(pod).firstOrNull()?.name)
  private val targetCombo = ComboBox(targets)
  private val imageField = JBTextField(BUSYBOX_IMAGE_NAME)
  private val optionsField = JBTextField()
  private val preview = JBTextField().apply { isEditable = false }

  // Listeners are attached before `init()` builds the panel. The final `refresh()` fills the
  // preview and validation state for the initial values, since no change event has fired yet.
  init {
    title = message("KubectlDebugDialog.dialog.title")
    targets.addSelectionChangedListener { refresh() }
    imageField.addContentChangedListener { refresh() }
    optionsField.addContentChangedListener { refresh() }
    init()
    refresh()
  }

  // Image and options are trimmed. A missing pod name or target becomes an empty string, which
  // `doValidate` then reports instead of letting it reach the command.
  private fun current() = KubectlDebugParameters(apiModel.namespace, pod.metadata?.name.orEmpty(), targets.selected.orEmpty(),
                                                 imageField.text.trim(), optionsField.text.trim())

  private fun refresh() {
    preview.text = getPrintableCliCommand(project, current())
    // Re-running validation on every change keeps the error hint and the OK button in step with
    // the current field values.
    initValidation()
  }

  override fun createCenterPanel(): JComponent = panel {
    row(message("KubectlDebugDialog.dialog.target.label")) { cell(targetCombo).align(AlignX.FILL) }
    row(message("KubectlDebugDialog.dialog.image.label")) { cell(imageField).align(AlignX.FILL) }
    row(message("KubectlDebugDialog.dialog.optional.parameters.label")) { cell(optionsField).align(AlignX.FILL) }
    row(message("KubectlDebugDialog.dialog.command.label")) { cell(preview).align(AlignX.FILL) }
  }

  // Checks run in order and the first hit wins. A nameless pod gives a generic error and is logged
  // before any field is checked. An image of only spaces counts as blank.
  override fun doValidate(): ValidationInfo? = when {
    pod.metadata?.name == null -> ValidationInfo(message("unexpected.error.happened.text")).also { LOG.error("Pod without a name: $pod") }
    targets.selected.isNullOrBlank() -> ValidationInfo(message("kubectl.debug.settings.recents.add.edit.dialog.target.cannot.be.empty.message"), targetCombo)
    imageField.text.isBlank() -> ValidationInfo(message("kubectl.debug.settings.recents.add.edit.dialog.image.cannot.be.empty.message"), imageField)
    else -> null
  }

  override fun doOKAction() {
    // The parameters are read before `super.doOKAction()` closes the dialog, so the run uses
    // exactly what was shown on OK.
    val parameters = current()
    super.doOKAction()
    // The launched coroutine carries the current modality state. Progress runs in the background
    // and can be cancelled.
    apiModel.coroutineScope.launch(ModalityState.current().asContextElement()) {
      val result = withBackgroundProgress(project, message("KubectlDebugDialog.attaching.to.pod.progress.title"), TaskCancellation.cancellable()) {
        runKubectlDebugCommand(parameters, apiModel)
      }
      if (result.isSuccess) return@launch
      // A pre-execution problem shows the exception message, or its `toString()` when there is no
      // message. A failed run shows its exit code and collected error output.
      val text = when (val problem = result.problem) {
        is ProblemBeforeExecution -> message("kubectl.debug.command.invocation.problem") + " " + (problem.exception.message ?: problem.exception.toString())
        is ProblemDuringExecution -> message("kubectl.debug.command.failed.with.exit.code.0.errors", problem.exitCode) + " " + problem.collectedErrorsText
        InternalError -> message("unexpected.error.happened.text")
      }
      withContext(Dispatchers.EDT) { Messages.showErrorDialog(text, message("kubectl.debug.error.title")) }
    }
  }
}
