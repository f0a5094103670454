/*
 * Shows a Kubernetes logs tab as a Swing editor. KubernetesLogUIManager builds the panel lazily:
 * header labels, toolbar buttons from an action group, a filter row and a styled text pane. A
 * coroutine on the EDT re-renders whenever the presentation, filter, range, clear, jump or
 * streaming state changes. render takes lines from the tab's cache in tabDataOf, either around
 * anchor or the newest ones. It filters them, writes their styled entries into the document and
 * keeps link ranges for clicks. The editor provider and openLogsInEditor bind the open file's
 * lifetime to the logs manager's.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.time.Instant
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

interface KubernetesContextLogsManagerInterface {
  fun currentContainers(): List<KubernetesContainerObject>
  fun shouldAddEventsAsLog(): Boolean
}

/** The logs manager of the tab an action runs in. */
val LOGS_MANAGER_KEY: DataKey<KubernetesContextLogsManager> = DataKey.create("Kubernetes.LogsManager")

/**
 * The logs tab: a header with the sources, the time range and the patterns, a toolbar and filter row,
 * and a read-only view of the rendered lines that follows new ones.
 */
class KubernetesLogUIManager(private val stateManager: KubernetesLogStateManager, private val logsManager: KubernetesContextLogsManager) : Disposable {
  // Read-only, so only render changes the text.
  private val view = JTextPane().apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 12) }
  private val sourcesLabel = JLabel()
  private val timeLabel = JLabel()
  private val patternsLabel = JLabel()
  private val statusLabel = JLabel()
  // The lines last rendered, after filtering; loadOlder and clickSourceOfLine index into this
  // list.
  private var shown: List<LogLineEntry<Instant, KubernetesContainerObject, KubernetesContextLog>> = emptyList()
  // Document offset ranges of the entries that carry a link, rebuilt on every render.
  private val links = mutableListOf<Pair<IntRange, LogEntry>>()
  // Null while following the newest lines. loadOlder sets it, after which render shows the lines
  // around it and stops moving the caret. Nothing here sets it back to null.
  @Volatile private var anchor: Instant? = null

  init {
    // Disposed together with the logs manager.
    Disposer.register(logsManager, this)
  }

  // Built on first access, which also starts the render loop.
  val component: JComponent by lazy { createComponent() }

  /** The text the view shows now. */
  fun renderedText(): String = view.text

  private fun createComponent(): JComponent {
    val root = JPanel(BorderLayout())
    // Lets actions run from this panel find the logs manager under LOGS_MANAGER_KEY; any other id
    // gives null.
    root.putClientProperty(DataContext::class.java, DataContext { id -> if (id == LOGS_MANAGER_KEY.name) logsManager else null })
    val header = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      listOf(sourcesLabel, timeLabel, patternsLabel, statusLabel).forEach { add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(it) }) }
    }
    val toolbar = JPanel(FlowLayout(FlowLayout.LEFT))
    (ActionManager.getInstance().getAction(TOOLBAR_GROUP) as? ActionGroup)?.getChildren(null)?.forEach { action ->
      toolbar.add(JButton(action.templatePresentation.text).apply {
        // Each toolbar button invokes its action with the button as the source component.
        addActionListener { ActionUtil.invokeAction(action, this, "KubernetesLogsToolbar", null, null) }
      })
    }
    toolbar.add(JButton(message("k8s.logs.load.older")).apply { addActionListener { loadOlder() } })
    header.add(toolbar)
    header.add(filterRow())
    root.add(header, BorderLayout.NORTH)
    root.add(JScrollPane(view), BorderLayout.CENTER)
    // A click is mapped to a document offset and handed to clickAt.
    view.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = clickAt(view.viewToModel2D(e.point))
    })
    // Any state change triggers a render on the EDT. conflate keeps only the latest pending signal
    // while the collector sleeps, so a burst of changes causes at most one render per
    // RENDER_PERIOD_MILLIS.
    stateManager.coroutineScope.launch(Dispatchers.EDT) {
      merge(stateManager.presentationSettingsStateFlow, stateManager.filterModel.settingsFlow, stateManager.updateTimePeriodAndSourcesFieldsFlow,
            stateManager.clearLogsEvent, stateManager.jumpToTimestampFlow, stateManager.streamingLogsStatusFlow).conflate().collect {
        render()
        delay(RENDER_PERIOD_MILLIS)
      }
    }
    return root
  }

  private fun filterRow(): JComponent {
    val text = JTextField(20)
    val regex = JCheckBox(message("k8s.logs.filter.regex"))
    val matchCase = JCheckBox(message("k8s.logs.filter.match.case"))
    // Every keystroke or checkbox change rebuilds the text part of the filter from all three
    // controls.
    fun update() = stateManager.filterModel.updateSettings { it.copy(text = text.text, useRegex = regex.isSelected, matchCase = matchCase.isSelected) }
    text.document.addDocumentListener(object : DocumentListener {
      // let {} discards the returned settings so the override returns Unit.
      override fun insertUpdate(e: DocumentEvent) = update().let {}
      override fun removeUpdate(e: DocumentEvent) = update().let {}
      override fun changedUpdate(e: DocumentEvent) = update().let {}
    })
    regex.addActionListener { update() }
    matchCase.addActionListener { update() }
    // The items are filled afresh each time the popup opens, one word per frequent pattern.
    val patterns = JComboBox<String>().apply {
      addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
        override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent) {
          removeAllItems()
          stateManager.apiModel.frequentPatterns().forEach { addItem((it as com.intellij.kubernetes.logs.pattern.matching.OneWordLogCluster).word) }
        }
        override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent) {}
        override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent) {}
      })
    }
    // Null when nothing is selected, in which case the Select and Exclude buttons do nothing.
    fun pattern() = (patterns.selectedItem as? String)?.let { com.intellij.kubernetes.logs.pattern.matching.OneWordLogCluster(it) }
    return JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
      add(JLabel(message("k8s.logs.filter.label"))); add(text); add(regex); add(matchCase); add(patterns)
      add(JButton(message("k8s.logs.pattern.select")).apply {
        // Appends to the selected list, keeping the patterns already there.
        addActionListener { pattern()?.let { p -> stateManager.filterModel.updateSettings { it.copy(selectedPatterns = it.selectedPatterns + p) } } }
      })
      add(JButton(message("k8s.logs.pattern.exclude")).apply {
        addActionListener { pattern()?.let { p -> stateManager.filterModel.updateSettings { it.copy(excludedPatterns = it.excludedPatterns + p) } } }
      })
      add(JButton(message("k8s.logs.filter.clear")).apply { addActionListener { stateManager.filterModel.clearFilters() } })
    }
  }

  /** Shows older lines: from the cache when it has them, else from the cluster. */
  private fun loadOlder() {
    val data = tabDataOf(stateManager)
    // With nothing shown there is no line to anchor on.
    val first = shown.firstOrNull()?.log?.timestamp ?: return
    stateManager.coroutineScope.launch {
      // indexOfFirst is 0 when the first shown line is the cache's oldest, and -1 when no cached
      // line is that late. In either case older lines are downloaded from the consistent begin,
      // with a predicate that always returns false.
      if (data.cache.indexOfFirst { it.timestamp >= first } <= 0) {
        data.loader.downloadLogLinesUpFrom(data.cache.consistentLogsRange.beginTime ?: first) { false }.collect { (logs, range) ->
          data.cache += logs
          data.cache.relaxConsistentLogsRange(range)
        }
      }
      // Anchors on the newest cached line older than the first shown one, or on that line itself.
      // It then emits the anchor so that both render and the jump collector in launchDownloadLogs
      // react.
      anchor = data.cache.snapshot.lastOrNull { it.timestamp < first }?.timestamp ?: first
      stateManager.jumpToTimestampFlow.tryEmit(anchor)
    }
  }

  private fun render() {
    val data = tabDataOf(stateManager)
    // Event sources are left out of the list; the events flag is passed on its own.
    val containers = stateManager.currentContainers.filter { it !is KubernetesEventContainerObject }
    sourcesLabel.text = getFormattedSourcesHtml(containers.groupBy { it.parentPod.metadata?.name.orEmpty() }.toList(), stateManager.addClusterEventsAsLogs)
    timeLabel.text = getTimeSliceHtmlDescription(TimeSlice(data.cache.consistentLogsRange))
    val filter = stateManager.filterModel.value
    patternsLabel.text = buildPatternsDescriptionHtmlText(filter.selectedPatterns, filter.excludedPatterns)
    statusLabel.text = message("k8s.logs.status", stateManager.streamingLogsStatusFlow.value, stateManager.largeLogsSizeFlow.value)
    // Read before rendering, since the caret moves only while following.
    val follow = anchor == null
    val logs = anchor?.let { data.cache.getLogsAround(it) } ?: data.cache.takeLast()
    // Clears the old styling while the document still holds its text, since the stored offsets
    // refer to that text.
    disposeHighlighting(shown)
    shown = buildLogEntriesList(logs.filter { stateManager.filterModel.apply(it) }, stateManager.presentationSettingsStateFlow.value,
                                stateManager.hyperlinkEntryRegistry)
    val document = view.styledDocument
    // The whole document is rebuilt on each render.
    document.remove(0, document.length)
    links.clear()
    for (entry in shown.flatMap { it.logEntries }) {
      val start = document.length
      document.insertString(start, entry.message, styleOf(entry))
      // Records the entry's offsets so the next render can undo its styling.
      entry.highlighter = TextHighlighter(start, document.length)
      if (entry.hyperLinkInfo != null) links += (start until document.length) to entry
    }
    // Moving the caret to the end scrolls to the newest line.
    if (follow) view.caretPosition = document.length
  }

  private fun styleOf(entry: LogEntry): SimpleAttributeSet {
    // Forces the lazy content type; an absent colour leaves the Swing default in place.
    val attributes = entry.contentType.value.attributes
    return SimpleAttributeSet().apply {
      attributes.foregroundColor?.let { StyleConstants.setForeground(this, it) }
      attributes.backgroundColor?.let { StyleConstants.setBackground(this, it) }
      StyleConstants.setBold(this, attributes.fontType and Font.BOLD != 0)
      StyleConstants.setItalic(this, attributes.fontType and Font.ITALIC != 0)
      StyleConstants.setUnderline(this, attributes.effectType == EffectType.LINE_UNDERSCORE)
    }
  }

  /** The styling of one entry in the view; disposing it drops the styling. */
  private inner class TextHighlighter(private val start: Int, private val end: Int) : RangeHighlighter {
    override fun dispose() {
      // Replaces the range's attributes with an empty set. This is skipped when the document has
      // become shorter than the range end.
      if (end <= view.styledDocument.length) view.styledDocument.setCharacterAttributes(start, end - start, SimpleAttributeSet(), true)
    }
  }

  /** Follows the link of the source under [offset], if any. */
  fun clickAt(offset: Int) {
    // The first link range holding the offset wins; an offset outside every link does nothing.
    links.firstOrNull { offset in it.first }?.second?.hyperLinkInfo?.navigate(stateManager.apiModel.project)
  }

  /** Clicks the source link of the [line]th shown line. */
  fun clickSourceOfLine(line: Int) {
    shown.getOrNull(line)?.logEntries?.firstOrNull { it.hyperLinkInfo != null }?.hyperLinkInfo?.navigate(stateManager.apiModel.project)
  }

  // Nothing to release here; the render loop runs in the state manager's coroutine scope.
  override fun dispose() {}

  companion object {
    const val TOOLBAR_GROUP = "Kubernetes.Logs.Toolbar"
    private const val RENDER_PERIOD_MILLIS = 200L
  }
}

/** The in-memory file of a logs tab. */
class KubernetesLogsVirtualFile(name: String, val logManager: KubernetesContextLogsManager) : LightVirtualFile(name)

/** Opens logs tabs; closing one disposes its manager. */
class KubernetesLogsFileEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is KubernetesLogsVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    val logsFile = file as KubernetesLogsVirtualFile
    return object : FileEditor {
      /**
       * The tab's component is created on first access through the UI manager's lazy property.
       */
      override val component: JComponent get() = logsFile.logManager.uiManager.component
      override val file: VirtualFile get() = logsFile
      /**
       * Closing the editor disposes the logs manager, whose disposal then runs the file close
       * registered in openLogsInEditor.
       */
      override fun dispose() = Disposer.dispose(logsFile.logManager)
    }
  }

  override fun getEditorTypeId(): String = "kubernetes-logs"
}

/** Opens a logs tab named [tabName] and starts loading; disposing [parentDisposable] or the manager closes it. */
fun openLogsInEditor(project: Project, apiModel: KubernetesApiModelInterface, parentDisposable: Disposable,
                     logManager: KubernetesContextLogsManager, requestor: Any, tabName: String) {
  // With no sources, the manager is disposed and no tab opens.
  if (logManager.currentContainers().isEmpty()) {
    Disposer.dispose(logManager)
    return
  }
  logManager.stateManager.coroutineScope.launch(Dispatchers.EDT) {
    val file = KubernetesLogsVirtualFile(tabName, logManager)
    // Ties the lifetimes both ways: the parent's disposal disposes the manager, and the manager's
    // disposal closes the tab.
    Disposer.register(parentDisposable) { Disposer.dispose(logManager) }
    Disposer.register(logManager) { FileEditorManager.getInstance(project).closeFile(file) }
    FileEditorManager.getInstance(project).openFile(file, true)
    // Loading starts only after the file has been opened.
    logManager.launchDownloadLogs()
  }
}

fun Project.openLogsInEditor(apiModel: KubernetesApiModelInterface, parentDisposable: Disposable,
                             logManager: KubernetesContextLogsManager, requestor: Any) {
  val containers = logManager.currentContainers()
  // For example, context dev with containers app and sidecar gives "dev: app, sidecar logs". Only
  // event sources give "dev: cluster events".
  val tabName = if (containers.all { it is KubernetesEventContainerObject }) apiModel.currentContext + ": cluster events"
  else apiModel.currentContext + ": " + containers.filter { it !is KubernetesEventContainerObject }.joinToString(", ") { it.name } + " logs"
  openLogsInEditor(this, apiModel, parentDisposable, logManager, requestor, tabName)
}
