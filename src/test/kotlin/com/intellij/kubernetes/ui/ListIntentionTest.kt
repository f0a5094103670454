/*
 * Checks the intention that turns a kind List into one YAML document per item, and the parsing of
 * apiVersion into ResourceIdentity. Each test gets its file from a helper that writes list.yaml
 * into a new project and loads its PSI through the document. A recursive search then finds the
 * key-values on which the intention is tried. The first test invokes the intention and compares
 * the saved file; the second checks that a nested List is not offered and checks identity parsing.
 */
package com.intellij.kubernetes.ui

import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.model.ResourceIdentity
import com.intellij.kubernetes.ui.intentions.ConvertListToMultiDocumentIntentionAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.SwingUtilities

class ListIntentionTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  private fun yaml(text: String): YAMLFile {
    val project = newProject()
    val path = Paths.get(project.basePath, "list.yaml").also { Files.writeString(it, text) }
    val file = VirtualFileManager.getInstance().findFileByNioPath(path)!!
    // The PSI comes from the document, so edits made through the document are visible in this
    // file.
    return PsiDocumentManager.getInstance(project).getPsiFile(FileDocumentManager.getInstance().getDocument(file)!!) as YAMLFile
  }

  private fun keyValues(e: com.intellij.psi.PsiElement): List<YAMLKeyValue> =
    listOfNotNull(e as? YAMLKeyValue) + e.children.flatMap { keyValues(it) }

  private fun keyValue(file: YAMLFile, key: String) = keyValues(file).first { it.keyText == key }

  @Test
  fun `a List becomes one document per non-empty item, its comments before the first`() {
    // The middle item is empty, and the leading comment sits above the List.
    val file = yaml("# c\napiVersion: v1\nkind: List\nitems:\n- apiVersion: v1\n  kind: ConfigMap\n  metadata:\n    name: a\n- \n- apiVersion: v1\n  kind: Secret\n")
    val intention = ConvertListToMultiDocumentIntentionAction()
    val kind = keyValue(file, "kind")
    assert(intention.isAvailable(file.project, null, kind))
    // The rewrite runs on the event dispatch thread.
    SwingUtilities.invokeAndWait { intention.invoke(file.project, null, kind) }
    // The document is saved first, because the assertion reads the bytes on disk.
    file.save()
    assertEquals("# c\napiVersion: v1\nkind: ConfigMap\nmetadata:\n  name: a\n---\napiVersion: v1\nkind: Secret\n",
                 String(file.virtualFile.contentsToByteArray()))
  }

  @Test
  fun `a nested List is not offered, and apiVersions split into group and version`() {
    val file = yaml("apiVersion: v1\nkind: Pod\nspec:\n  items:\n    - kind: List\n      apiVersion: v1\n      items: []\n")
    assertFalse(ConvertListToMultiDocumentIntentionAction().isAvailable(file.project, null, keyValue(file, "apiVersion")))
    // Neither the root apiVersion nor the nested List's kind offers the conversion.
    assertFalse(ConvertListToMultiDocumentIntentionAction().isAvailable(file.project, null, keyValues(file).last { it.keyText == "kind" }))
    // createUnknown splits at the slash and leaves kind empty.
    assertEquals(ResourceIdentity("apps", "v9", ""), ResourceIdentity.createUnknown("apps/v9"))
    // A version without a slash gets an empty group.
    assertEquals(ResourceIdentity("", "v1", "List"), ResourceIdentity.create("v1", "List"))
    // A blank apiVersion gives UNDEFINED.
    assertEquals(ResourceIdentity.UNDEFINED, ResourceIdentity.create(" ", "Pod"))
    // apiVersion joins group and version back together.
    assertEquals("apps/v1", ResourceIdentity.create("apps/v1", "Deployment").apiVersion)
  }
}
