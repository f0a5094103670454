// Stand-in for the IDE host API: open editors, each a plain window showing the file's text or a custom editor's component.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostAutomation
import com.intellij.openapi.util.Disposer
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

/** Disposed when its file is closed. */
interface FileEditor : Disposable {
  val component: JComponent
  val file: VirtualFile

  override fun dispose() {}
}

@Service(Service.Level.PROJECT)
class FileEditorManager private constructor(private val project: Project) : Disposable {
  private class TextEditor(override val file: VirtualFile, text: String) : FileEditor {
    override val component: JComponent = JScrollPane(JTextArea(text).apply {
      // The view is a read-only copy of the text, unlike the IDE's text editor, which edits the
      // file's document.
      isEditable = false
      font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
    })
  }

  private val editors = LinkedHashMap<VirtualFile, FileEditor>()
  private val frames = HashMap<VirtualFile, JFrame>()

  val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

  fun isFileOpen(file: VirtualFile): Boolean = synchronized(editors) { file in editors }

  /**
   * Opens [file] in a window (or brings its window to the front) and records it as open. The editor comes from the
   * first registered [FileEditorProvider] that accepts the file, else it is a text view.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    if (!EventQueue.isDispatchThread()) {
      var result: Array<FileEditor> = emptyArray()
      SwingUtilities.invokeAndWait { result = openFile(file, focusEditor) }
      return result
    }
    val editor = synchronized(editors) { editors[file] } ?: createEditor(file).also { synchronized(editors) { editors[file] = it } }
    println("opened editor: ${file.path}")
    if (!GraphicsEnvironment.isHeadless()) {
      val frame = frames[file]?.takeIf { it.isDisplayable } ?: createFrame(editor)
      frame.isVisible = true
      if (focusEditor) frame.toFront()
    }
    return arrayOf(editor)
  }

  /**
   * Only the first accepting provider makes an editor, unlike the IDE, which opens one editor per
   * accepting provider.
   */
  private fun createEditor(file: VirtualFile): FileEditor =
    PROVIDERS.extensionList.firstOrNull { it.accept(project, file) }?.createEditor(project, file)
    ?: TextEditor(file, FileDocumentManager.getInstance().getDocument(file)?.text ?: "")

  fun getEditors(file: VirtualFile): Array<FileEditor> = synchronized(editors) { listOfNotNull(editors[file]).toTypedArray() }

  /** Opens the descriptor's file like [openFile]; the stand-in has no caret. */
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): FileEditor? =
    openFile(descriptor.file, focusEditor).firstOrNull()

  /** Closes the window of [file] and disposes its editor. */
  fun closeFile(file: VirtualFile) {
    if (!EventQueue.isDispatchThread()) return SwingUtilities.invokeAndWait { closeFile(file) }
    val editor = synchronized(editors) { editors.remove(file) } ?: return
    frames.remove(file)?.dispose()
    println("closed editor: ${file.path}")
    Disposer.dispose(editor)
  }

  /** Saves each open editor window as a PNG, if -Dhost.screenshots is set. */
  fun screenshotOpenEditors() {
    if (!EventQueue.isDispatchThread()) return SwingUtilities.invokeAndWait { screenshotOpenEditors() }
    frames.filterValues { it.isShowing }.forEach { (file, frame) -> HostAutomation.screenshot(frame, file.name) }
  }

  private fun createFrame(editor: FileEditor): JFrame {
    val frame = JFrame(editor.file.name)
    frame.contentPane.add(editor.component)
    frame.size = Dimension(800, 600)
    frame.setLocationRelativeTo(null)
    frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    // Closing the window by hand closes the file.
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = closeFile(editor.file)
    })
    frames[editor.file] = frame
    if (editor is TextEditor && (HostAutomation.answersDialogs || System.getProperty("host.screenshots") != null)) {
      // Once painted: a screenshot; an unattended run then closes the window, while the file stays recorded as open.
      val timer = Timer(300) {
        HostAutomation.screenshot(frame, editor.file.name)
        if (HostAutomation.answersDialogs) frame.dispose()
      }
      timer.isRepeats = false
      timer.start()
    }
    else if (editor !is TextEditor && System.getProperty("host.screenshots") != null) {
      // A custom editor stays open in unattended runs too; it is saved once its content had time to arrive.
      val timer = Timer(1500) { if (frame.isShowing) HostAutomation.screenshot(frame, editor.file.name) }
      timer.isRepeats = false
      timer.start()
    }
    return frame
  }

  override fun dispose() {
    val closing = synchronized(editors) { editors.values.toList().also { editors.clear() } }
    SwingUtilities.invokeLater {
      frames.values.forEach { it.dispose() }
      frames.clear()
      closing.forEach { Disposer.dispose(it) }
    }
  }

  companion object {
    private val PROVIDERS = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)!!
  }
}
