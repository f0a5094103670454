// Stand-in for the IDE host API: choosing files with a JFileChooser (with -Dhost.dialogs=ok: the files named by -Dhost.chooseFiles).
package com.intellij.openapi.fileChooser

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostAutomation
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.io.File
import java.nio.file.Paths
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/** What may be chosen: files and/or folders, one or several. */
class FileChooserDescriptor(val isChooseFiles: Boolean, val isChooseFolders: Boolean, val isChooseMultiple: Boolean) {
  var title: String? = null

  fun withTitle(title: String): FileChooserDescriptor = apply { this.title = title }

  /**
   * Only the file-or-folder kind is checked here, and only for answers taken from
   * host.chooseFiles.
   */
  internal fun accepts(file: VirtualFile): Boolean = if (file.isDirectory) isChooseFolders else isChooseFiles
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createSingleFileNoJarsDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, false)

  @JvmStatic
  fun createMultipleFilesNoJarsDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, true)
}

object FileChooser {
  private val LOG = Logger.getInstance(FileChooser::class.java)

  /** The chosen files; empty when cancelled. */
  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    val chosen = when {
      // With host.dialogs=ok no dialog appears; the answer is the paths in host.chooseFiles,
      // keeping those that exist and fit the descriptor, and only the first unless several may be
      // chosen.
      HostAutomation.answersDialogs -> givenFiles(descriptor)
      GraphicsEnvironment.isHeadless() -> emptyList()
      EventQueue.isDispatchThread() -> showChooser(descriptor, toSelect)
      else -> {
        var result = emptyList<VirtualFile>()
        SwingUtilities.invokeAndWait { result = showChooser(descriptor, toSelect) }
        result
      }
    }
    println("file chooser '${descriptor.title ?: ""}': " + if (chosen.isEmpty()) "cancelled" else chosen.joinToString(" | ") { it.path })
    return chosen.toTypedArray()
  }

  private fun givenFiles(descriptor: FileChooserDescriptor): List<VirtualFile> {
    val paths = System.getProperty("host.chooseFiles").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
    val files = paths.mapNotNull { path ->
      val file = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(path).toAbsolutePath().normalize())
      if (file == null) LOG.warn("host.chooseFiles: no file $path")
      file
    }.filter { descriptor.accepts(it) }
    return if (descriptor.isChooseMultiple) files else files.take(1)
  }

  private fun showChooser(descriptor: FileChooserDescriptor, toSelect: VirtualFile?): List<VirtualFile> {
    val chooser = JFileChooser()
    chooser.dialogTitle = descriptor.title
    chooser.isMultiSelectionEnabled = descriptor.isChooseMultiple
    chooser.fileSelectionMode = when {
      descriptor.isChooseFiles && descriptor.isChooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
      descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
      else -> JFileChooser.FILES_ONLY
    }
    val start = toSelect?.takeIf { it.isValid }?.let { runCatching { it.toNioPath().toFile() }.getOrNull() }?.takeIf { it.exists() }
    if (start != null) {
      if (start.isDirectory) chooser.currentDirectory = start else chooser.selectedFile = start
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyList()
    val files = chooser.selectedFiles.takeIf { descriptor.isChooseMultiple && it.isNotEmpty() } ?: arrayOf(chooser.selectedFile)
    return files.filterNotNull().mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it.toPath().toAbsolutePath()) }
  }
}
