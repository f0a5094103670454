// Stand-in for the IDE host API: open editors, each a plain window showing the file's text.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostAutomation
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer

interface FileEditor {
  val component: JComponent
  val file: VirtualFile
}

@Service(Service.Level.PROJECT)
class FileEditorManager private constructor() : Disposable {
  private class TextEditor(override val file: VirtualFile, text: String) : FileEditor {
    override val component: JComponent = JScrollPane(JTextArea(text).apply {
      isEditable = false
      font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
    })
    var frame: JFrame? = null
  }

  private val editors = LinkedHashMap<VirtualFile, TextEditor>()

  val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

  fun isFileOpen(file: VirtualFile): Boolean = synchronized(editors) { file in editors }

  /** Opens [file] in a window (or brings its window to the front) and records it as open. */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    if (!EventQueue.isDispatchThread()) {
      var result: Array<FileEditor> = emptyArray()
      SwingUtilities.invokeAndWait { result = openFile(file, focusEditor) }
      return result
    }
    val editor = synchronized(editors) {
      editors.getOrPut(file) {
        TextEditor(file, FileDocumentManager.getInstance().getDocument(file)?.text ?: "")
      }
    }
    println("opened editor: ${file.path}")
    if (!GraphicsEnvironment.isHeadless()) {
      val frame = editor.frame?.takeIf { it.isDisplayable } ?: createFrame(editor)
      frame.isVisible = true
      if (focusEditor) frame.toFront()
    }
    return arrayOf(editor)
  }

  fun getEditors(file: VirtualFile): Array<FileEditor> = synchronized(editors) { listOfNotNull(editors[file]).toTypedArray() }

  /** Opens the descriptor's file like [openFile]; the stand-in has no caret, so the offset is not used. */
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): FileEditor? =
    openFile(descriptor.file, focusEditor).firstOrNull()

  private fun createFrame(editor: TextEditor): JFrame {
    val frame = JFrame(editor.file.name)
    frame.contentPane.add(editor.component)
    frame.size = Dimension(800, 600)
    frame.setLocationRelativeTo(null)
    frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    // Closing the window by hand closes the file.
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) {
        synchronized(editors) { editors.remove(editor.file) }
      }
    })
    editor.frame = frame
    if (HostAutomation.answersDialogs || System.getProperty("host.screenshots") != null) {
      // Once painted: a screenshot; an unattended run then closes the window, while the file stays recorded as open.
      val timer = Timer(300) {
        HostAutomation.screenshot(frame, editor.file.name)
        if (HostAutomation.answersDialogs) frame.dispose()
      }
      timer.isRepeats = false
      timer.start()
    }
    return frame
  }

  override fun dispose() {
    val frames = synchronized(editors) { editors.values.mapNotNull { it.frame }.also { editors.clear() } }
    SwingUtilities.invokeLater { frames.forEach { it.dispose() } }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)!!
  }
}
