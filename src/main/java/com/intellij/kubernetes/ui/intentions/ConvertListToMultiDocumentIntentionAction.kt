package com.intellij.kubernetes.ui.intentions

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction
import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.findKeyValue
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.k8sMetaType
import com.intellij.kubernetes.k8sResourceId
import com.intellij.kubernetes.model.KubernetesResourceDefinition
import com.intellij.kubernetes.model.ResourceIdentity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentOfType
import javax.swing.Icon
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLTokenTypes.DOCUMENT_MARKER
import org.jetbrains.yaml.YAMLTokenTypes.EOL
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLSequence

/**
 * Kubernetes list resources can be rolled out as a series of individual resources in a multi-document yaml file.
 *
 * This action is intended to be available on a YAML mapping `kind:` of type `List`.
 * It extracts all `items:` of the `List` into their own YAML documents.
 */
class ConvertListToMultiDocumentIntentionAction : PsiElementBaseIntentionAction(), Iconable {

  override fun getText(): String = message("ConvertListToMultiDocumentIntentionAction.text")
  override fun getFamilyName() = text

  override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean {
    // we're available if getListMapping returns anything
    return getListMapping(element) != null
  }

  override fun invoke(project: Project, editor: Editor?, element: PsiElement) {
    val listMapping = getListMapping(element) ?: return
    val itemsSequence = listMapping.findKeyValue("items")?.value as? YAMLSequence ?: return

    val generator: YAMLElementGenerator = YAMLElementGenerator.getInstance(project)

    val tempYamlFile: YAMLFile = generator.createDummyYamlWithText("")
    val eol: PsiElement = generator.createEol()
    val delimiter: PsiElement = generator.createDocumentMarker()

    val codeStyleManager: CodeStyleManager = CodeStyleManager.getInstance(project)

    // First build up the new file outside the context of the real file
    codeStyleManager.performActionWithFormatterDisabled(Runnable {
      // items without values are skipped
      itemsSequence.items.mapNotNull { it.value }.forEachIndexed { index, entryValue ->

        // Each kept item goes into the last document of the temp file; an empty dummy file is
        // expected to hold one document to start from.
        val lastDocument: YAMLDocument = tempYamlFile.documents.last()
        // Every item is given its own leading --- marker and line break so that it lands in a
        // separate document once the temp file is reformatted.
        lastDocument.add(delimiter)
        lastDocument.add(eol)

        // copy the list's leading comments only in front of the first entry
        if (index == 0) addLeadingComments(listMapping, tempYamlFile, lastDocument)

        lastDocument.add(entryValue)
        lastDocument.add(eol)
      }
    })

    // Formatting was turned off while items were copied one by one; a single reformat here tidies
    // the whole temp file.
    CodeStyleManager.getInstance(project).reformat(tempYamlFile)

    // Replace the old list document with the first item from the new temp file
    val oldDocument = PsiTreeUtil.getParentOfType(listMapping, YAMLDocument::class.java, true)!!
    // This is read before the replace, since afterwards the old document is no longer the one in
    // the file.
    val oldDocumentHadMark = oldDocument.firstChild.node.elementType == DOCUMENT_MARKER
    // The first new document takes the place of the list document; replace returns the inserted
    // copy, which becomes the anchor for the rest.
    var currentDocument = oldDocument.replace(tempYamlFile.documents.first())

    if (!oldDocumentHadMark) {
      // Every new document starts with a --- marker; drop it when the original document had none
      val firstChild = currentDocument.firstChild
      val extraneousDocumentMark = if (firstChild.node.elementType == DOCUMENT_MARKER) firstChild else null
      extraneousDocumentMark?.delete()
    }

    if (tempYamlFile.documents.size > 1) {
      for (document in tempYamlFile.documents.subList(1, tempYamlFile.documents.size)) {
        // A line break is added at the end of the current document so the next document starts on
        // a new line.
        val element = currentDocument.add(eol)
        currentDocument = PsiTreeUtil.getParentOfType(element, YAMLDocument::class.java, false)!!
        // Each further document is added right after the previous one, which keeps the original
        // order of the items.
        val addedElement = currentDocument.containingFile.addAfter(document, currentDocument)
        currentDocument = PsiTreeUtil.getParentOfType(addedElement, PsiElement::class.java, false)!!
      }
    }
  }

  override fun getIcon(flags: Int): Icon = KubernetesIcons.Kubernetes_Y

  private fun getListMapping(element: PsiElement): YAMLMapping? {
    // The cursor may sit on any key-value of the list, so the search goes up to the mapping that
    // holds it.
    val mapping = element.parentOfType<YAMLKeyValue>(withSelf = true)?.parentOfType<YAMLMapping>() ?: return null

    // Only a top-level mapping of a document qualifies, so a List nested inside another resource
    // is never split.
    val isList = mapping.parent is YAMLDocument
        && mapping.k8sMetaType is KubernetesResourceDefinition<*>
        && mapping.k8sResourceId == ResourceIdentity.LIST_ID

    // Having items that is not a sequence, or missing items altogether, makes the action
    // unavailable, which protects invoke from an early return that would look like a no-op.
    val hasItemsSequence = isList && mapping.findKeyValue("items")?.value is YAMLSequence
    return mapping.takeIf { hasItemsSequence }
  }

  /**
   * Copy the comments preceding the list mapping, and those parsed into the mapping ahead of its first key-value,
   * to the new document
   */
  private fun addLeadingComments(listMapping: YAMLMapping, tempYamlFile: YAMLFile, document: YAMLDocument) {
    // skip a starting document marker if found
    var startAddingFrom = listMapping.parent.firstChild
    // For example, a document reading "---", EOL, "# comment", EOL, mapping skips the marker and
    // first EOL and copies only the comment and its line break.
    var startAddingFromRef =
        if (startAddingFrom.node.elementType == DOCUMENT_MARKER) startAddingFrom.nextSibling else startAddingFrom

    // skip starting blank line if found
    startAddingFromRef =
        if (startAddingFromRef.node.elementType == EOL) startAddingFromRef.nextSibling else startAddingFromRef

    // don't actually add anything in case nothing precedes the list mapping
    val rangeStart = if (startAddingFromRef != listMapping) startAddingFromRef else null
    if (rangeStart != null) {
      // The range ends just before the mapping, so the mapping itself is never copied.
      val rangeEnd = listMapping.prevSibling
      document.addRange(rangeStart, rangeEnd)
    }

    // Comments can be parsed into the mapping itself, ahead of its first YAMLKeyValue; copy those as well
    val startNonDescendantRangeAtRef =
        listMapping.firstChild
            .takeIf { child -> child !is YAMLKeyValue }
    // This is a recursive search, so if the mapping's first child is a comment, the first
    // key-value found is the first pair inside the mapping.
    val firstKeyValue = PsiTreeUtil.findChildOfType(listMapping, YAMLKeyValue::class.java)
    if (startNonDescendantRangeAtRef != null && firstKeyValue != null && startNonDescendantRangeAtRef != firstKeyValue) {
      tempYamlFile.documents.last().addRange(startNonDescendantRangeAtRef, firstKeyValue.prevSibling)
    }
  }
}
