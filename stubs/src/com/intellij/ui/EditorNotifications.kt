// Stand-in for the IDE host API: editor notification panels, collected from the plug-in's providers and clickable by label text.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Function
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

/** A strip with a message and link labels; its data context (project, file) is set by [EditorNotifications] when collected. */
open class EditorNotificationPanel(background: Color?, val status: Status) : JPanel(BorderLayout()) {
  enum class Status { Info, Warning, Error, Success }

  private val label = JLabel()
  private val linksPanel = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0))
  private val handlers = LinkedHashMap<String, () -> Unit>()

  /** The action labels by their text; a driver clicks one with [click]. */
  val links: Map<String, () -> Unit> get() = handlers

  val text: String get() = label.text

  init {
    background?.let { setBackground(it) }
    border = EmptyBorder(3, 8, 3, 8)
    linksPanel.isOpaque = false
    add(label, BorderLayout.WEST)
    add(linksPanel, BorderLayout.CENTER)
  }

  fun setText(text: String) {
    label.text = text
  }

  /** Runs the registered action [actionId] in this panel's data context (see [ActionUtil]). */
  fun createActionLabel(text: String, actionId: String): JLabel = createActionLabel(text, Runnable {
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action $actionId")
    ActionUtil.invokeAction(action, linksPanel, "EditorNotificationPanel", null, null)
  })

  fun createActionLabel(text: String, handler: Runnable): JLabel {
    val link = JLabel("<html><u>$text</u></html>")
    link.foreground = Color(0x2470B3)
    link.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    link.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = handler.run()
    })
    handlers[text] = { handler.run() }
    linksPanel.add(link)
    return link
  }

  /** Clicks the label [text] on the EDT, as a user would. */
  fun click(text: String) {
    val handler = handlers[text] ?: error("No label '$text' in panel '${this.text}'; labels: ${handlers.keys}")
    onEdt(handler)
  }

  internal fun setContext(project: Project, file: VirtualFile) {
    val context: DataContext = SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, file).build()
    putClientProperty(DataContext::class.java, context)
  }
}

private fun <T> onEdt(block: () -> T): T {
  if (EventQueue.isDispatchThread()) return block()
  var result: Result<T>? = null
  try {
    SwingUtilities.invokeAndWait { result = runCatching(block) }
  }
  catch (e: InvocationTargetException) {
    throw e.targetException
  }
  return result!!.getOrThrow()
}

/** Keeps the panels of the open files; [updateAllNotifications] collects them again and shows them above the text. */
@Service(Service.Level.PROJECT)
class EditorNotifications private constructor(private val project: Project) {
  private val current = ConcurrentHashMap<VirtualFile, List<EditorNotificationPanel>>()
  private val updates = AtomicInteger()

  /** The panels of [file] as of the last update. */
  fun panels(file: VirtualFile): List<EditorNotificationPanel> = current[file].orEmpty()

  fun updateAllNotifications() {
    updates.incrementAndGet()
    val manager = FileEditorManager.getInstance(project)
    for (file in manager.openFiles) {
      val panels = collect(project, file)
      current[file] = panels
      val editor = manager.getEditors(file).firstOrNull() ?: continue
      SwingUtilities.invokeLater { show(editor, panels) }
    }
  }

  // The editor window's content pane is a BorderLayout with the text in the centre; the panels go north of it.
  private fun show(editor: FileEditor, panels: List<EditorNotificationPanel>) {
    val content = SwingUtilities.getRootPane(editor.component)?.contentPane ?: return
    val layout = content.layout as? BorderLayout ?: return
    layout.getLayoutComponent(BorderLayout.NORTH)?.let { content.remove(it) }
    val box = JPanel().apply { setLayout(BoxLayout(this, BoxLayout.Y_AXIS)) }
    panels.forEach { box.add(it) }
    content.add(box, BorderLayout.NORTH)
    content.revalidate()
    content.repaint()
  }

  companion object {
    private val EP = ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider")

    @JvmStatic
    fun getInstance(project: Project): EditorNotifications = project.getService(EditorNotifications::class.java)!!

    /** Runs every registered provider on [file] and applies its function to the file's editor. */
    @JvmStatic
    fun collect(project: Project, file: VirtualFile): List<EditorNotificationPanel> {
      // With no open editor, the function is applied to a blank editor made here; the platform
      // applies it only to open editors.
      val editor = FileEditorManager.getInstance(project).getEditors(file).firstOrNull() ?: object : FileEditor {
        override val component: JComponent = JPanel()
        override val file: VirtualFile = file
      }
      return EP.extensionList.mapNotNull { provider ->
        val function = provider.collectNotificationData(project, file) ?: return@mapNotNull null
        (onEdt { function.apply(editor) } as? EditorNotificationPanel)?.also { it.setContext(project, file) }
      }
    }
  }
}
