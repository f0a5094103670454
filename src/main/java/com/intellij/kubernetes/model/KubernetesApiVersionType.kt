/*
 * Handles apiVersion values in Kubernetes YAML as a scalar type that completes, checks and
 * identifies them against the project's Kubernetes model returned by getK8sModel. The resource
 * identity pairs the value with the sibling kind in the same mapping. Smart completion offers
 * apiVersions of custom resource definitions not yet configured, and choosing one adds that
 * definition to the project configuration. Basic completion offers editable versions only. The two
 * checks flag versions that are known but not editable and versions unknown to the model, the
 * latter with quick fixes.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.AutoCompletionPolicy
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.addCrdSpecToProjectConfiguration
import com.intellij.kubernetes.getK8sModel
import com.intellij.kubernetes.getKeyValueByKeyIgnoreSpaces
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.ui.intentions.MarkAsNonK8sFileModCommandAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.yaml.meta.model.CompletionContext
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLScalar

internal object KubernetesApiVersionType : YamlScalarType("string"), KubernetesEditabilityValidator, KubernetesUnknownResourceValidator {

  /**
   * Reads kind from the "kind" key of the mapping that holds this apiVersion, using "" when that
   * key or its scalar value is absent, and returns null instead of ResourceIdentity.UNDEFINED.
   */
  override fun getResourceIdentity(scalarValue: YAMLScalar): ResourceIdentity? {
    val apiVersion = scalarValue.textValue
    val kind = ((scalarValue.parent as? YAMLKeyValue)?.parentMapping?.getKeyValueByKeyIgnoreSpaces("kind")?.value as? YAMLScalar)?.textValue ?: ""
    return ResourceIdentity.create(apiVersion, kind)
      .takeIf { it != ResourceIdentity.UNDEFINED }
  }

  override fun getValueLookups(insertedScalar: YAMLScalar, completionContext: CompletionContext?): MutableList<LookupElement> {
    val project = insertedScalar.project
    if (completionContext?.completionType == CompletionType.SMART) {
      // Each entry pairs a resource identity with the file that defines it.
      val resourceIdVsFile = getNotConfiguredCustomResourceDefinitions(project)
      val uniqueVFilePathBuilder = UniqueVFilePathBuilder.getInstance()
      // The scope holds just the candidate files, so each type text is a path that tells those
      // files apart.
      val searchScope = GlobalSearchScope.filesScope(project, resourceIdVsFile.map { it.second })
      // Distinct is applied to (apiVersion, file) pairs, so one apiVersion defined in two files
      // gives two lookup items.
      val apiVersionVsFile = resourceIdVsFile
        .map { it.first.apiVersion to it.second }
        .distinct()
      return apiVersionVsFile
        .map {
          // The whole pair is the lookup object and the apiVersion is the lookup string. The
          // insert handler reads the file back from the pair and defers adding its definition with
          // invokeLater until insertion is done. NEVER_AUTOCOMPLETE stops a lone candidate from
          // being inserted without the user choosing it.
          LookupElementBuilder.create(it, it.first)
            .withTypeText(uniqueVFilePathBuilder.getUniqueVirtualFilePath(project, it.second, searchScope))
            .withInsertHandler { context: InsertionContext, item: LookupElement ->
              ((item.`object` as? Pair<*, *>)?.second as VirtualFile?)?.let { file -> invokeLater { addCrdSpecToProjectConfiguration(context.project, file) } }
            }
            .withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE)
        }.toMutableList()
    }
    return getK8sModel(project).editableFullApiVersions.map { LookupElementBuilder.create(it) }.toMutableList()
  }

  /**
   * Reports only exact text matches against the model's non-editable full apiVersions.
   */
  override fun checkReadOnly(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    val apiVersion = scalarValue.textValue
    val model = getK8sModel(scalarValue.project)
    if (apiVersion in model.nonEditableFullApiVersions) {
      holder.registerProblem(scalarValue,
                             KubernetesBundle.message("NonEditableResourcesInspection.noneditable.apiVersion", apiVersion),
                             ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
    }
  }

  override fun checkKnown(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    val apiVersion = scalarValue.textValue
    val model = getK8sModel(scalarValue.project)
    // The value is parsed only when it matches no full apiVersion exactly.
    if (apiVersion !in model.fullApiVersions) {
      val apiVersionParsed = ResourceIdentity.createUnknown(apiVersion)
      val apiGroupPrefix = "${apiVersionParsed.group}/"
      // With "apps/v9" and a known "apps/v1", the prefix "apps/" matches, so the group counts as
      // known.
      val groupExists = model.fullApiVersions.any { it.startsWith(apiGroupPrefix) }
      val quickFixes = listOfNotNull(
        FindAndApplyMatchingCrdQuickFix(scalarValue),
        LocalQuickFix.from(MarkAsNonK8sFileModCommandAction())
      ).toTypedArray()
      // If the group is known and a version is present, only the text after the prefix is
      // highlighted, e.g. "v9" in "apps/v9"; otherwise the whole value.
      // A quoted value starts after its opening quote and ends before the closing one.
      val quote = if (scalarValue.text.firstOrNull() in listOf('"', '\'')) 1 else 0
      // For "\"apps/v9\"" (length 9, quote 1) the range is 6 to 8, which covers "v9". A null range
      // marks the whole scalar.
      val range = if (groupExists && apiVersionParsed.version.isNotEmpty()) TextRange(quote + apiGroupPrefix.length, scalarValue.textLength - quote) else null
      val message = KubernetesBundle.message("KubernetesApiVersionType.validation.unknown.api.version")
      holder.registerProblem(scalarValue, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, range, *quickFixes)
    }
  }
}
