/*
 * Drives the Kubernetes.NewResource action on a fresh project's base folder, with the name and
 * kind supplied through the system properties host.newName and host.newKind. It then checks the
 * head of the YAML file the action writes, and checks that this file is the only one open in the
 * editor.
 */
package com.intellij.kubernetes.ui

import com.intellij.kubernetes.ClusterFixture
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFileManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.SwingUtilities

class NewResourceTest : ClusterFixture() {
  @AfterEach
  fun tearDown() {
    // These properties are process-wide, so they are cleared after every test to keep them from
    // reaching later tests in the same JVM.
    System.clearProperty("host.newName")
    System.clearProperty("host.newKind")
    dispose()
  }

  @Test
  fun `a new Deployment named web is created from its template and opened`() {
    val project = newProject()
    val folder = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(project.basePath))!!
    System.setProperty("host.newName", "web")
    System.setProperty("host.newKind", "Deployment")
    val action = ActionManager.getInstance().getAction("Kubernetes.NewResource")!!
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, folder).build()
    // invokeAndWait runs the action on the Swing event thread and blocks until actionPerformed
    // returns, so the file is read only after the action has finished.
    SwingUtilities.invokeAndWait { action.actionPerformed(AnActionEvent.createEvent(action, context)) }
    val text = Files.readString(Paths.get(project.basePath, "web.yaml"))
    // Only the head of the file is checked: apiVersion apps/v1, kind Deployment and metadata.name
    // web. The whole text is passed as the failure message.
    assertTrue(text.startsWith("apiVersion: apps/v1\nkind: Deployment\nmetadata:\n  name: web\n"), text)
    assertEquals(listOf("web.yaml"), FileEditorManager.getInstance(project).openFiles.map { it.name })
  }
}
