// Stand-in for the IDE host API: "New ..." from file templates: a dialog with a name and a kind, then the file from the kind's template.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField

interface CreateFileFromTemplateDialog {
  /** Collects the dialog's title and kinds: a label, an icon and the file template each kind applies. */
  class Builder {
    var title: String? = null
      private set
    val kinds = mutableListOf<Triple<String, Icon?, String>>()

    fun setTitle(title: String): Builder = apply { this.title = title }
    fun addKind(name: String, icon: Icon?, templateName: String): Builder = apply { kinds += Triple(name, icon, templateName) }
  }
}

abstract class CreateFileFromTemplateAction : AnAction() {
  protected abstract fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder)

  protected abstract fun getActionName(directory: PsiDirectory?, newName: String, templateName: String?): String

  /** The folder comes from the data context, like a selection in the project view. */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val folder = e.getData(CommonDataKeys.VIRTUAL_FILE)?.takeIf { it.isDirectory } ?: return
    val builder = CreateFileFromTemplateDialog.Builder()
    buildDialog(project, PsiDirectory(folder, project), builder)
    val dialog = ChooseDialog(project, builder, folder)
    if (dialog.showAndGet()) createFile(project, folder, dialog.nameField.text.trim(), builder.kinds[dialog.kindList.selectedIndex].third)
  }

  /** Writes `<name>.yaml` from the kind's template and opens it. */
  fun createFile(project: Project, folder: VirtualFile, name: String, templateName: String): VirtualFile {
    val template = javaClass.classLoader.getResource("fileTemplates/internal/$templateName.yaml.ft")?.readText()
                   ?: error("No file template '$templateName'")
    println("${getActionName(PsiDirectory(folder, project), name, templateName)}: $name.yaml")
    val file = folder.createChildData(this, "$name.yaml")
    // Only ${NAME} is replaced, and the file always ends in .yaml, while the platform renders file
    // templates with Velocity, with more variables and the template's own extension.
    VfsUtil.saveText(file, template.replace("\${NAME}", name))
    FileEditorManager.getInstance(project).openFile(file, true)
    return file
  }

  private class ChooseDialog(project: Project, builder: CreateFileFromTemplateDialog.Builder, val folder: VirtualFile) : DialogWrapper(project) {
    val nameField = JTextField(System.getProperty("host.newName", ""), 24)
    val kindList = JList(builder.kinds.map { it.first }.toTypedArray()).apply {
      selectedIndex = builder.kinds.indexOfFirst { it.first == System.getProperty("host.newKind") }.coerceAtLeast(0)
    }

    init {
      title = builder.title
      init()
    }

    override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
      add(nameField, BorderLayout.NORTH)
      add(kindList, BorderLayout.CENTER)
    }

    override fun doValidate(): ValidationInfo? = when {
      nameField.text.isBlank() -> ValidationInfo("A name is needed", nameField)
      folder.findChild(nameField.text.trim() + ".yaml") != null -> ValidationInfo("${nameField.text.trim()}.yaml already exists", nameField)
      else -> null
    }
  }
}
