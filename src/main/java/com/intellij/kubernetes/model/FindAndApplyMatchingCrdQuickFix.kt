/*
 * Finds the project's custom resource definition files that are not yet configured and offers to
 * configure the one matching a flagged apiVersion. The project's YAML files are walked,
 * crdIdentities reads each through its PSI into identities, and the quick fix filters these by
 * apiVersion and, when present, kind. It then reports, configures directly, or lets the user
 * choose in a popup.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.kubernetes.addCrdSpecToProjectConfiguration
import com.intellij.kubernetes.configuredCrdFiles
import com.intellij.kubernetes.findKeyValue
import com.intellij.kubernetes.getKeyValueByKeyIgnoreSpaces
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.k8sResourceId
import com.intellij.kubernetes.view.notification.KubernetesNotificationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.createSmartPointer
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.extension
import kotlin.io.path.name

/** The kinds a CRD file defines: one identity per version of each CustomResourceDefinition in it. */
internal fun crdIdentities(project: Project, file: VirtualFile): List<ResourceIdentity> {
  // Reading through the document and PSI sees unsaved editor content. A file that is not YAML
  // gives no identities.
  val yaml = FileDocumentManager.getInstance().getDocument(file)?.let { PsiDocumentManager.getInstance(project).getPsiFile(it) } as? YAMLFile
  // Returns null when the key is missing or its value is not a plain scalar.
  fun YAMLMapping.scalar(key: String) = (findKeyValue(key)?.value as? YAMLScalar)?.textValue
  // Each YAML document is checked on its own, so one file may define several CRDs.
  return yaml?.documents.orEmpty().mapNotNull { it.topLevelValue as? YAMLMapping }
    .filter { it.k8sResourceId?.kind == "CustomResourceDefinition" }
    .flatMap { crd ->
      val spec = crd.findKeyValue("spec")?.value as? YAMLMapping ?: return@flatMap emptyList()
      // A CRD without spec or spec.names.kind contributes nothing rather than an identity with an
      // empty kind.
      val kind = (spec.findKeyValue("names")?.value as? YAMLMapping)?.scalar("kind") ?: return@flatMap emptyList()
      // apiextensions v1 lists its versions, v1beta1 may name one.
      val versions = (spec.findKeyValue("versions")?.value as? YAMLSequence)?.items?.mapNotNull { (it.value as? YAMLMapping)?.scalar("name") }
                     ?: listOfNotNull(spec.scalar("version"))
      // Every version shares the spec's group: group example.com, versions v1 and v1beta1, kind
      // Foo give example.com/v1 Foo and example.com/v1beta1 Foo. A missing group makes the
      // apiVersion just the version.
      versions.map { ResourceIdentity(spec.scalar("group").orEmpty(), it, kind) }
    }
}

/** The kinds of the project's CRD files that are not configured yet, each with its file. */
fun getNotConfiguredCustomResourceDefinitions(project: Project): List<Pair<ResourceIdentity, VirtualFile>> {
  // The whole project directory is scanned on each call.
  val root = Paths.get(project.basePath)
  // Converted to a set so the membership test below is a hash lookup per file.
  val configured = configuredCrdFiles(project).toSet()
  // use closes the walk's stream. A path is skipped if any part relative to the root starts with a
  // dot, so hidden folders such as .git are not searched.
  val files = Files.walk(root).use { paths ->
    paths.filter { path -> path.extension in setOf("yaml", "yml") && root.relativize(path).none { it.name.startsWith(".") } }.toList()
  }
  // Paths the virtual file system does not know are dropped, as are files already configured.
  return files.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }.filter { it !in configured }
    .flatMap { file -> crdIdentities(project, file).map { it to file } }
}

/** Configures the project's CRD file that defines the flagged apiVersion (and the document's kind); several are offered in a list. */
class FindAndApplyMatchingCrdQuickFix(scalarValue: YAMLScalar) : LocalQuickFix {
  /**
   * A smart pointer survives reparsing; it dereferences to null once the scalar no longer exists.
   */
  private val pointer = scalarValue.createSmartPointer()

  override fun getFamilyName(): String = KubernetesBundle.message("FindAndApplyMatchingCrdQuickFix.family.name")

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // Nothing happens if the flagged value is gone by the time the fix runs.
    val scalar = pointer.dereference() ?: return
    // The kind is the sibling key of the apiVersion in the same mapping. Without one, every kind
    // with the matching apiVersion qualifies.
    val kind = ((scalar.parent as? YAMLKeyValue)?.parentMapping?.getKeyValueByKeyIgnoreSpaces("kind")?.value as? YAMLScalar)?.textValue
    // distinct collapses files listed once per matching version or kind.
    val files = getNotConfiguredCustomResourceDefinitions(project)
      .filter { (id, _) -> id.apiVersion == scalar.textValue && (kind == null || id.kind == kind) }
      .map { it.second }.distinct()
    when (files.size) {
      // No candidate file: the user gets a warning naming the apiVersion.
      0 -> KubernetesNotificationManager.getInstance(project)
        .reportWarning(KubernetesBundle.message("FindAndApplyMatchingCrdQuickFix.no.crd", scalar.textValue), getFamilyName())
      // A single match is configured without asking.
      1 -> addCrdSpecToProjectConfiguration(project, files.single())
      else -> JBPopupFactory.getInstance().createListPopup(object : BaseListPopupStep<VirtualFile>(getFamilyName(), files) {
        // Entries are labelled by their full presentable location so same-named files can be told
        // apart.
        override fun getTextFor(value: VirtualFile): String = value.presentableUrl

        override fun onChosen(selectedValue: VirtualFile?, finalChoice: Boolean): PopupStep<*>? {
          // A null choice configures nothing.
          selectedValue?.let { addCrdSpecToProjectConfiguration(project, it) }
          // FINAL_CHOICE closes the popup with no further step.
          return FINAL_CHOICE
        }
      }).showInFocusCenter()
    }
  }
}
