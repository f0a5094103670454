package com.intellij.kubernetes

import com.intellij.kubernetes.model.KUSTOMIZATION_TYPE
import com.intellij.kubernetes.model.UNKNOWN_RESOURCE
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import org.jetbrains.yaml.meta.model.YamlArrayType
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.meta.model.YamlMetaTypeProvider
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.psi.YAMLValue

/** The value's text without quotes and surrounding blanks. */
val YAMLScalar.effectiveText: String get() = textValue.trim()

/** The file on disk the element is in. */
val PsiElement.vfsFile: VirtualFile? get() = (containingFile as? PsiFile)?.originalFile?.virtualFile

/** Whether the file starts, before any content, with a `# nonk8s` comment. */
private fun YAMLFile.hasNoK8sDirective(): Boolean {
  var leaf: PsiElement? = firstChild
  // Descend through first children to the first leaf or to the first token of the analysed set.
  // This finds a directive nested in the file's first node.
  while (leaf != null && leaf.firstChild != null && leaf.node.elementType !in K8sYamlMappings.NO_K8S_ANALYZED_TOKENS) leaf = leaf.firstChild
  // Only a run of analysed tokens is scanned. The first content token ends the search, so a
  // directive after content is ignored.
  while (leaf != null && leaf.node.elementType in K8sYamlMappings.NO_K8S_ANALYZED_TOKENS) {
    if (leaf.node.elementType == org.jetbrains.yaml.YAMLTokenTypes.COMMENT && K8sYamlMappings.NO_K8S_DIRECTIVE_REGEX.containsMatchIn(leaf.text)) return true
    leaf = leaf.nextSibling
  }
  return false
}

/** A YAML file with a document holding `apiVersion` and `kind`, and no `# nonk8s` directive; kustomizations count. */
val PsiFile?.isKubernetesYaml: Boolean
  get() {
    // Null, and any file that is not YAML, is never Kubernetes YAML.
    val yaml = this as? YAMLFile ?: return false
    if (yaml.hasNoK8sDirective()) return false
    // Kustomization files count even without apiVersion and kind.
    return yaml.virtualFile.isKustomizationVirtualFile ||
           yaml.documents.any { (it.topLevelValue as? YAMLMapping)?.let { m -> m.findKeyValue("apiVersion") != null && m.findKeyValue("kind") != null } == true }
  }

val PsiFileSystemItem.isNonKustomizationK8sFile: Boolean
  get() = this is PsiFile && isKubernetesYaml && !virtualFile.isKustomizationVirtualFile

/** JSON, or YAML that is not Kubernetes. */
val PsiFile?.isJsonOrNonK8sFile: Boolean
  get() = this != null && (virtualFile.extension.equals("json", true) || this is YAMLFile && !isKubernetesYaml)

/** The type of a value, found by walking from its document's root type (its kind's definition) down its keys and items. */
fun typeOf(value: YAMLValue): YamlMetaType? {
  // Keys from the value up to its document, innermost first, with null for each sequence item. For
  // `spec: containers: - image: x`, the value x gives [image, null, containers, spec].
  val path = ArrayList<String?>()
  var element: PsiElement = value
  while (true) {
    // A value outside any document has no type.
    val parent = element.parent ?: return null
    when (parent) {
      is YAMLKeyValue -> path += parent.keyText
      is YAMLSequenceItem -> path += null
      is YAMLDocument -> break
    }
    element = parent
  }
  val root: YamlMetaType = when {
    value.vfsFile?.isKustomizationVirtualFile == true -> KUSTOMIZATION_TYPE
    // After the loop, element is the document's top-level value. A resource whose kind has no
    // definition gets UNKNOWN_RESOURCE.
    value.containingFile.isKubernetesYaml -> (element as? YAMLMapping)?.k8sResourceId?.let { getK8sModel(value.project).findDefinition(it) } ?: UNKNOWN_RESOURCE
    else -> return null
  }
  // Walks from the root outwards. A missing field, or a non-array type where an item is expected,
  // gives null, and null stays null to the end.
  return path.asReversed().fold(root as YamlMetaType?) { type, key ->
    if (key == null) (type as? YamlArrayType)?.itemType else type?.findFeatureByName(key)?.defaultType
  }
}

/** The type of the mapping that holds the key. */
fun getK8sMetaType(keyValue: YAMLKeyValue): YamlMetaType? = keyValue.parentMapping?.let { typeOf(it) }

/** The key's field in its mapping's type, with the field's type. */
fun getValueK8sMetaTypeProxy(keyValue: YAMLKeyValue): YamlMetaTypeProvider.MetaTypeProxy? =
  getK8sMetaType(keyValue)?.findFeatureByName(keyValue.keyText)?.let { YamlMetaTypeProvider.MetaTypeProxy(it, it.defaultType) }
