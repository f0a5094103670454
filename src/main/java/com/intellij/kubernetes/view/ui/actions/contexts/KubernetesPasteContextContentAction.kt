/*
 * Lets the user paste kubeconfig text into an editor dialog, validates and saves it as a config
 * file, then lets them choose which of its contexts to add. The action saves open documents and
 * refreshes kubeconfig state under modal progress. It then prefills the dialog from non-blank
 * clipboard text and, on OK, shows a tree of the parsed contexts whose checked entries go to
 * connectToClusterIfNeeded. Inside the dialog, validation on apply parses the editor document,
 * saves it through KubernetesConfigFileManager and stores the resulting ContextsConfiguration,
 * which the action reads after the dialog closes.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.CommonBundle
import com.intellij.codeInspection.InspectionProfile
import com.intellij.codeInspection.ex.InspectionProfileImpl
import com.intellij.codeInspection.ex.InspectionProfileWrapper
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.ContextsConfiguration
import com.intellij.kubernetes.api.KubeConfigEx
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.checkConfiguration
import com.intellij.kubernetes.api.settings.KubernetesConfigFileManager
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.kubernetes.view.ui.createEditorTextField
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ex.ClipboardUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ThreeState

import java.awt.Dimension
import java.io.IOException

import javax.swing.JComponent

internal class KubernetesPasteContextContentAction : KubernetesAddContextActionBase() {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project!!

    // The whole flow runs inside tryAndReport, and each return@tryAndReport leaves only that block
    // when a dialog is cancelled.
    KubernetesNotificationManager.getInstance(project).tryAndReport {
      KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, "paste-context-content")
      // Saving first means the refresh below reads kubeconfig files with edits still held in open
      // editors.
      FileDocumentManager.getInstance().saveAllDocuments()
      val apiProvider = KubernetesApiProvider.getInstance(project)
      runWithModalProgressBlocking(
        project,
        message("k8s.config.progress.title.refreshing.config.files"),
      ) { refreshKubeconfigState(apiProvider) }

      // Missing or blank clipboard text becomes null, so the dialog opens empty and focuses the
      // editor rather than the OK button.
      val clipboardText = ClipboardUtil.getTextInClipboard()
        ?.takeIf { it.isNotBlank() }

      val addContextDialog = PasteContextDialog(project, clipboardText)
      if (!addContextDialog.showAndGet()) {
        return@tryAndReport
      }
      val contexts = addContextDialog.contexts
      val contextsConfig = addContextDialog.contextConfig
      val kubeConfigEx = contextsConfig?.kubeConfig ?: KubeConfigEx()
      val contextTreeTable = ContextsTreeDialog(project, contexts, kubeConfigEx, ThreeState.UNSURE)
      if (!contextTreeTable.showAndGet()) {
        return@tryAndReport
      }

      connectToClusterIfNeeded(contextTreeTable.getCheckedContexts(), apiProvider, project)
    }
  }

  internal inner class PasteContextDialog(val project: Project, private val text: String?) : DialogWrapper(true) {

    private val textField = createEditorTextField(project).apply {
      preferredSize = Dimension(660, 486)
    }
    /**
     * Set only by setContextsFromFile once validation on apply gets that far; while it is null,
     * contexts is an empty list.
     */
    var contextConfig: ContextsConfiguration? = null
      private set

    val contexts: Collection<Context>
      get() = contextConfig?.contexts?.values ?: emptyList()

    init {
      init()
      title = message("group.Kubernetes.AddContexts.text")
      setOKButtonText(CommonBundle.getAddButtonText())
      // OK starts disabled; the listener is attached before the clipboard text is assigned, so the
      // prefilled text also reaches it.
      isOKActionEnabled = false
      textField.addDocumentListener(KubernetesPasteContextContentActionPasteContextDialogClosure(this))
      text?.also { textField.text = it }
    }

    override fun show() {
      // super.show runs inside a custom inspection wrapper for the editor's PSI file, so
      // highlighting in the dialog uses the wrapper the closure supplies.
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(textField.document)!!
      InspectionProfileWrapper.runWithCustomInspectionWrapper(
        psiFile,
        KubernetesPasteContextContentActionPasteContextDialogShowClosure(this)
      ) { super.show() }
    }

    internal fun customizeInspectionProfile(baseProfile: InspectionProfile): InspectionProfileWrapper {

      // A fresh profile copied from the base lets one inspection be switched off without changing
      // the shared profile; the cast requires the base to be an InspectionProfileImpl, and
      // initInspectionTools must run before getToolsOrNull can find the tool.
      val profile = InspectionProfileImpl("dialog profile")
      profile.copyFrom(baseProfile as InspectionProfileImpl)
      profile.initInspectionTools(project)
      profile.getToolsOrNull("KubernetesUnknownResourcesInspection", project)?.isEnabled = false
      return InspectionProfileWrapper(profile)
    }

    override fun createCenterPanel(): JComponent {
      return panel {
        row {
          cell(textField)
            .label(message("action.Kubernetes.PasteContextContent.editor.dialog.row.title"), LabelPosition.TOP)
            .align(AlignX.FILL)
            .align(AlignY.FILL)
            .validationOnApply {
              // Parsing comes first, so invalid text is rejected before anything is written;
              // returning null lets OK proceed, while any Throwable becomes a validation error
              // showing its message and keeps the dialog open.
              try {
                it.document.validateDocument()
                setContextsFromFile { it.document.saveDocument() }
                null
              } catch (t: Throwable) {
                error(t.localizedMessage)
              }
            }
        }.resizableRow()
      }
    }

    override fun getPreferredFocusedComponent(): JComponent? {
      // With prefilled text, focus goes to the default button so Enter accepts it; otherwise the
      // editor gets focus for typing.
      return if (text != null) {
        rootPane?.defaultButton ?: super.getPreferredFocusedComponent()
      } else {
        textField
      }
    }

    /**
     * Validates [this] document text to get valid [ContextsConfiguration]
     */
    private fun Document.validateDocument(): ContextsConfiguration {
      // The caller ignores the returned configuration and relies only on the exception for invalid
      // text.
      return runWithModalProgressBlocking(
        project,
        message("group.Kubernetes.AddContexts.getting.contexts.progressTitle"),
      ) { validateDocument(this@validateDocument, this@PasteContextDialog) }
    }

    /**
     * Saves [this] document using [KubernetesConfigFileManager]
     */
    private suspend fun Document.saveDocument(): VirtualFile {
      val configFileManager = KubernetesConfigFileManager.getInstance(project)
      // Here text resolves to the Document's own text, so the current editor contents are saved,
      // not the initial clipboard value; a null result becomes an IOException that validation
      // reports as an error.
      val result = configFileManager.saveConfigFile(text)
      return result ?: throw IOException("Failed to save config file")
    }

    private fun PasteContextDialog.setContextsFromFile(getKubeConfigFile: suspend () -> VirtualFile) {
      runWithModalProgressBlocking(project, message("group.Kubernetes.AddContexts.getting.contexts.progressTitle")) {
        // The file getter is suspend, so saving and checkConfiguration share one modal progress.
        contextConfig = getKubeConfigFile().checkConfiguration(project)
      }
    }
  }
}
