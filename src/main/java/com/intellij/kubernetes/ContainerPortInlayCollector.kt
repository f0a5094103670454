/*
 * Adds a clickable port-forwarding inlay after a port value in Kubernetes YAML. It applies only to
 * `containerPort` of `ContainerPort` or `port` of `ServicePort`, in a document whose top-level
 * `kind` is a supported port-forwarding entity, and only when the sibling protocol is absent or
 * TCP. A left click resolves the cluster model under modal progress, parses the enclosing YAML
 * document and opens the port-forwarding dialog. A right click shows the provider's popup actions.
 * Lookup and parse failures become warning notifications.
 */
package com.intellij.kubernetes

import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.execution.PortForwardingUtils
import com.intellij.kubernetes.view.mappers.yamlToKubernetesObject
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.kubernetes.view.ui.actions.KubernetesPortForwardingDialog
import com.intellij.model.Pointer
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.annotations.PropertyKey
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import java.awt.Point
import java.awt.event.MouseEvent

/**
 * Kubernetes YAML inlay hint shown near Kubernetes yaml document ports (`ContainerPort` and `ServicePort`) per single resource.
 * Clicking on the inlay shows modal port-forwarding dialog with predefined user-selection of the current resource-document.
 */
internal class ContainerPortInlayCollector : InlayHintsCollector {

  override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
    // Returning true on every skip keeps the collector visiting the remaining elements; only
    // key-values with scalar values are candidates.
    if (element !is YAMLKeyValue) return true

    val value = element.value as? YAMLScalar ?: return true
    // The meta type and field name must match as a pair: a `port` field under `ContainerPort` is
    // rejected.
    if (!isSupportedMetatype(element)) return true

    // Stays null when there is no top-level mapping or its kind is not a scalar; such a value
    // matches no supported entity kind and the element is skipped.
    val kind = element.getTopLevelMapping()
                 ?.let { topLevelMapping -> (get(topLevelMapping, "kind") as? YAMLScalar)?.textValue }

    if (PortForwardingUtils.getSupportedEntities().none { it.kind == kind }) {
      return true
    }

    // check for protocol, show only for TCP
    val protocol = PsiTreeUtil.getParentOfType(value, YAMLMapping::class.java, true)
      ?.let { parent -> get(parent, "protocol") as? YAMLScalar }
      ?.textValue
    // A missing protocol counts as TCP. The check ignores case, so "tcp" gets an inlay and "UDP"
    // does not.
    if (protocol != null && !protocol.equals("TCP", ignoreCase = true)) {
      return true
    }

    val factory = PresentationFactory(editor)
    // The scale-aware factory builds the icon and insets, while the plain factory builds the text
    // and background; the outer top inset of -2 shifts the whole hint up.
    val presentationFactory = ScaleAwarePresentationFactory(editor, factory)
    val icon = presentationFactory.icon(KubernetesIcons.ForwardPorts)
    val text = factory.smallText(KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.title"))
    val iconWithText = presentationFactory.inset(
      factory.roundWithBackground(
        presentationFactory.seq(
          presentationFactory.inset(icon, top = 2),
          presentationFactory.inset(text, left = 4, top = 3))
      ), top = -2)

    // The click can come long after collection, so the element is held by a smart pointer that may
    // later resolve to null.
    val smartPsiElementPointer = element.createSmartPointer()
    val presentation = object : StaticDelegatePresentation(iconWithText) {
      override fun mousePressed(event: MouseEvent, translated: Point) {
        when (event.button) {
          MouseEvent.BUTTON1 -> showPortForwardingDialogFor(editor, smartPsiElementPointer)
          MouseEvent.BUTTON3 -> showContextMenu(event, editor)
        }
      }
    }
    // Hover handling makes the hint render as a reference, and presses are routed to the same
    // mousePressed handler.
    val clickSupportPresentation = factory.referenceOnHover(presentation) { event, translated -> presentation.mousePressed(event, translated) }
    // put inlay after the port value
    sink.addInlineElement(value.textRange.endOffset, true, clickSupportPresentation, true)
    return true
  }

  private fun isSupportedMetatype(element: YAMLKeyValue): Boolean {
    val typeName = getK8sMetaType(element)?.typeName
    val fieldName = getValueK8sMetaTypeProxy(element)?.field?.name
    return (typeName == "io.k8s.api.core.v1.ContainerPort" && fieldName == "containerPort")
           || (typeName == "io.k8s.api.core.v1.ServicePort" && fieldName == "port")
  }

  private fun showPortForwardingDialogFor(editor: Editor, smartPsiElementPointer: Pointer<YAMLKeyValue>) {
    // Throws when the editor has no project.
    val project = editor.project!!
    KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, "pod-forward-ports.inlay")
    // The block yields a (object, model) pair, or null once a warning has already been reported,
    // so the caller only needs to return.
    val result = runWithModalProgressBlocking(project, KubernetesBundle.message("KubernetesPortForwardingInlayProvider.preparing")) {
      val provider = KubernetesApiProvider.getInstanceAsync(project)
      val model = provider.findModelForEditor()
      if (model != null) {
        // The PSI must be read inside readAction here; a deleted element gives null text, which is
        // reported as a parse failure.
        val text = readAction {
          smartPsiElementPointer.dereference()
            ?.let { yamlKeyValue -> PsiTreeUtil.getParentOfType(yamlKeyValue, YAMLDocument::class.java, true) }
            ?.text
        }
        val kubernetesObject = text?.let { yamlToKubernetesObject(it) } ?: run {
          reportFailure(project, "KubernetesPortForwardingInlayProvider.cant.parse.document")
          return@runWithModalProgressBlocking null
        }
        // A document without a namespace inherits the model's, so the dialog always gets a
        // namespaced object.
        kubernetesObject.metadata.apply {
          if (namespace == null) {
            namespace = model.namespace
          }
        }
        kubernetesObject to model
      } else {
        reportFailure(project, "KubernetesPortForwardingInlayProvider.no.cluster.found")
        return@runWithModalProgressBlocking null
      }
    }
    if (result == null) return

    val (kubernetesObject, model) = result
    // Runs only after the modal progress has finished.
    KubernetesPortForwardingDialog.show(model, kubernetesObject, null, true)
  }

  private fun showContextMenu(event: MouseEvent, editor: Editor) {
    val actions = InlayHintsUtils.getDefaultInlayHintsProviderPopupActions(KEY) { KubernetesBundle.message("KubernetesPortForwardingInlayProvider.provider.name") }
    val group = DefaultActionGroup().apply { addAll(actions) }
    // The popup actions get the editor and its project through this data context.
    val dataContext = SimpleDataContext.builder()
      .add(CommonDataKeys.EDITOR, editor)
      .add(CommonDataKeys.PROJECT, editor.project)
      .build()
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      group,
      dataContext,
      JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
      false)
    popup.showInBestPositionFor(editor)
  }

  /**
   * The message argument is a bundle key resolved here; the provider name serves as the
   * notification title.
   */
  private fun reportFailure(project: Project, @PropertyKey(resourceBundle = "messages.KubernetesBundle") message: String) {
    val title = KubernetesBundle.message("KubernetesPortForwardingInlayProvider.provider.name")
    KubernetesNotificationManager.getInstance(project).reportWarning(KubernetesBundle.message(message), title)
  }
}
