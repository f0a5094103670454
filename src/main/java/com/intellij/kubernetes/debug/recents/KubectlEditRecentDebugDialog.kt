/*
 * A modal dialog for adding or editing one recent kubectl debug entry. It is prefilled from the
 * given template, or left empty when that is null. createCenterPanel builds three text fields and
 * makes the target and image fields revalidate on each change. doValidate blocks OK while either
 * of those two is blank. After showAndGet returns true, callers read getEnteredDebugParameters,
 * which builds a new template and leaves the passed one unchanged.
 */
package com.intellij.kubernetes.debug.recents

import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.event.DocumentEvent

class KubectlEditRecentDebugDialog(
  project: Project,
  private val parameters: KubectlDebugRecentParametersTemplate?
) : DialogWrapper(project) {

  private lateinit var targetField: JBTextField

  private lateinit var imageField: JBTextField

  private lateinit var optionalParametersField: JBTextField

  init {
    // A null template means a new row, so it picks the add title.
    title = when {
      parameters == null -> message("kubectl.debug.settings.recents.table.add.row.dialog.title")
      else -> message("kubectl.debug.settings.recents.table.edit.row.dialog.title")
    }
    // DialogWrapper.init() builds the panel through createCenterPanel, so the lateinit fields
    // exist only after this call.
    init()
  }

  override fun createCenterPanel(): JComponent {
    val dialogPanel = panel {
      row(message("KubectlDebugDialog.dialog.target.label")) {
        targetField = textField().align(AlignX.FILL).component
      }
      row(message("KubectlDebugDialog.dialog.image.label")) {
        imageField = textField().align(AlignX.FILL).component
      }
      row(message("KubectlDebugDialog.dialog.optional.parameters.label")) {
        optionalParametersField = textField().align(AlignX.FILL).component
      }
    }.apply {
      // With no template, all fields start empty.
      if (parameters == null) {
        return@apply
      }
      targetField.text = parameters.target
      imageField.text = parameters.image
      optionalParametersField.text = parameters.optionalParameters
    }
    // Only these two fields are required, so only they trigger validation while typing.
    targetField.initValidationOnTextChanged()
    imageField.initValidationOnTextChanged()
    return dialogPanel
  }

  override fun doValidate(): ValidationInfo? {
    when {
      // A whitespace-only value counts as blank, which matches the trimming done in
      // getEnteredDebugParameters.
      targetField.text.isNullOrBlank() -> return ValidationInfo(message("kubectl.debug.settings.recents.add.edit.dialog.target.cannot.be.empty.message"), targetField )
      imageField.text.isNullOrBlank() -> return ValidationInfo(message("kubectl.debug.settings.recents.add.edit.dialog.image.cannot.be.empty.message"), imageField)
    }
    return super.doValidate()
  }

  internal fun getEnteredDebugParameters(): KubectlDebugRecentParametersTemplate {
    val target = targetField.text.trim()
    val image = imageField.text.trim()
    val optionalParameters = optionalParametersField.text.trim()

    // The three-argument constructor recomputes the name, so an edited entry gets a name that fits
    // its new values.
    return KubectlDebugRecentParametersTemplate(target, image, optionalParameters)
  }

  private fun JBTextField.initValidationOnTextChanged() {
    document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // Reruns validation after every document change, so the error shown follows the current
        // text.
        initValidation()
      }
    })
  }

}
