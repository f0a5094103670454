/*
 * Builds the concrete settings parts: the kubeconfig file list with its watch flag, two
 * single-text fields, and the log highlight table. Each part copies stored settings into Swing
 * state on reset, compares that state with the stored values in isModified, and writes it back on
 * apply. Until reset runs, the fields hold their empty initial state. The configuration part spans
 * project and global settings. The logs part edits a ListTableModel of LogHighlightingPattern rows
 * through column objects that read and write each row's fields.
 */
package com.intellij.kubernetes.view.ui.settings

import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.api.settings.KubernetesLogsGlobalSettings
import com.intellij.kubernetes.api.settings.LogHighlightingPattern
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.view.settings.KubernetesLogsSettings
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/** The project's own kubeconfig files, and whether kubeconfig files are watched. */
class KubernetesConfigurationSettingsPanel private constructor(private val project: Project) : KubernetesSettingsPanel(BorderLayout()) {
  /**
   * Holds file URLs in display order. isModified compares them with configPaths as plain strings.
   */
  private val files = DefaultListModel<String>()
  private val watch = JBCheckBox(message("KubernetesConfigurationSettingsPanel.watch"))

  init {
    val list = JList(files)
    val buttons = JPanel().apply {
      add(JButton(message("KubernetesConfigurationSettingsPanel.add")).apply {
        // Chosen files are added by URL, and any URL already listed is skipped, so picking the
        // same file twice adds it once. A cancelled chooser adds nothing.
        addActionListener { chooseKubeConfigFiles(project).map { it.url }.filter { !files.contains(it) }.forEach { files.addElement(it) } }
      })
      add(JButton(message("KubernetesConfigurationSettingsPanel.remove")).apply {
        // Entries are removed by value rather than by index, so the loop stays correct while the
        // model shrinks.
        addActionListener { list.selectedValuesList.forEach { files.removeElement(it) } }
      })
    }
    add(JLabel(message("KubernetesConfigurationSettingsPanel.files")), BorderLayout.NORTH)
    add(JScrollPane(list), BorderLayout.CENTER)
    add(JPanel(BorderLayout()).apply { add(buttons, BorderLayout.WEST); add(watch, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
  }

  /**
   * A snapshot of the list model, taken in display order.
   */
  private fun shown() = (0 until files.size).map { files[it] }

  /**
   * List equality depends on order, so the same files in a different order count as a change.
   */
  override fun isModified() = shown() != KubernetesApiProjectSettings.getInstance(project).state.configPaths ||
                              watch.isSelected != KubernetesApiGlobalSettings.getInstance().watchKubeConfig

  override fun apply() {
    val settings = KubernetesApiProjectSettings.getInstance(project)
    // URLs that no longer resolve to a file are dropped when the settings are applied.
    settings.configFiles = shown().mapNotNull { com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(it) }
    KubernetesApiGlobalSettings.getInstance().watchKubeConfig = watch.isSelected
  }

  override fun reset() {
    // Clearing first makes reset replace the list instead of appending the stored paths to it.
    files.clear()
    KubernetesApiProjectSettings.getInstance(project).state.configPaths.forEach { files.addElement(it) }
    watch.isSelected = KubernetesApiGlobalSettings.getInstance().watchKubeConfig
  }

  companion object {
    fun createComponent(project: Project): KubernetesSettingsPanel = KubernetesConfigurationSettingsPanel(project)
  }
}

/** A settings part over one stored text value. */
abstract class KubernetesTextSettingsPanel(label: String, private val get: () -> String, private val set: (String) -> Unit) :
  KubernetesSettingsPanel(BorderLayout()) {
  private val field = JBTextField()

  init {
    add(JLabel(label), BorderLayout.WEST)
    add(field, BorderLayout.CENTER)
  }

  /**
   * Each check calls get() afresh, so a change made elsewhere to the stored value also counts as a
   * modification.
   */
  override fun isModified() = field.text != get()
  override fun apply() = set(field.text)
  override fun reset() {
    field.text = get()
  }
}

/** The command that opens a shell in a container. */
class KubernetesPodShellSettingsPanel(project: Project) : KubernetesTextSettingsPanel(
  message("KubernetesPodShellSettingsPanel.label"),
  { KubernetesApiProjectSettings.getInstance(project).state.podShell },
  { KubernetesApiProjectSettings.getInstance(project).state.podShell = it })

/** Namespaces to offer where listing them is not allowed, separated by commas. */
class KubernetesNamespacesSettingsPanel(project: Project) : KubernetesTextSettingsPanel(
  message("KubernetesNamespacesSettingsPanel.label"),
  { KubernetesApiProjectSettings.getInstance(project).state.extraNamespaces },
  { KubernetesApiProjectSettings.getInstance(project).state.extraNamespaces = it })

/** The log highlight patterns (colour picked in the chooser) and whether colour codes are dropped. */
class KubernetesLogsSettingsPanel(project: Project) : KubernetesSettingsPanel(BorderLayout()) {
  private val table = TableView<LogHighlightingPattern>()
  private val dropAnsi = JBCheckBox(message("KubernetesLogsSettingsPanel.dropAnsi"))

  init {
    // Four of the five columns edit one field of a row in place. The colour column passes the
    // whole row so that its editor and renderer can use the row's colours.
    table.setModelAndUpdateColumns(ListTableModel(
      flag(message("KubernetesLogsSettingsPanel.enabled"), { it.enabled }) { item, v -> item.enabled = v },
      PatternColumn(),
      flag(message("KubernetesLogsSettingsPanel.bold"), { it.bold }) { item, v -> item.bold = v },
      flag(message("KubernetesLogsSettingsPanel.italic"), { it.italic }) { item, v -> item.italic = v },
      ColorColumn()))
    // Up/down reordering is disabled, and a new row starts with the text "pattern". Selected rows
    // are removed from the highest index down, so earlier removals do not shift the indexes still
    // waiting to be removed.
    add(ToolbarDecorator.createDecorator(table).disableUpDownActions()
          .setAddAction { table.listTableModel.addRow(LogHighlightingPattern("pattern")) }
          .setRemoveAction { table.selectedRows.sortedDescending().forEach { table.listTableModel.removeRow(it) } }
          .createPanel(), BorderLayout.CENTER)
    add(dropAnsi, BorderLayout.SOUTH)
  }

  // Builds an editable Boolean column from a getter and a setter. Because getColumnClass reports
  // Boolean, the JTable renders and edits the cell as a checkbox.
  private fun flag(name: String, get: (LogHighlightingPattern) -> Boolean, set: (LogHighlightingPattern, Boolean) -> Unit) =
    object : ColumnInfo<LogHighlightingPattern, Boolean>(name) {
      override fun valueOf(item: LogHighlightingPattern): Boolean = get(item)
      override fun isCellEditable(item: LogHighlightingPattern) = true
      override fun setValue(item: LogHighlightingPattern, value: Boolean) = set(item, value)
      override fun getColumnClass(): Class<*> = java.lang.Boolean::class.java
    }

  private class PatternColumn : ColumnInfo<LogHighlightingPattern, String>(message("KubernetesLogsSettingsPanel.pattern")) {
    override fun valueOf(item: LogHighlightingPattern): String = item.pattern
    override fun isCellEditable(item: LogHighlightingPattern) = true
    /**
     * For example, "a(" fails to compile, so the row keeps its previous pattern and no error is
     * shown.
     */
    override fun setValue(item: LogHighlightingPattern, value: String) {
      // Only a valid regex is kept.
      if (runCatching { Regex(value) }.isSuccess) item.pattern = value
    }
  }

  private class ColorColumn : ColumnInfo<LogHighlightingPattern, Any>(message("KubernetesLogsSettingsPanel.color")) {
    /**
     * Returns the row itself rather than one field.
     */
    override fun valueOf(item: LogHighlightingPattern): Any = item
    override fun isCellEditable(item: LogHighlightingPattern) = true
    override fun setValue(item: LogHighlightingPattern, value: Any) {
      (value as? JBColor)?.let {
        // Only the low 24 bits are kept, which drops alpha: an rgb of 0xFF336699 is stored as
        // 0x336699. The light and dark variants are stored separately.
        item.fgRgb = it.rgb and 0xFFFFFF
        item.fgRgbDark = it.darkRgb and 0xFFFFFF
      }
    }
    override fun getEditor(item: LogHighlightingPattern): TableCellEditor = LogPatternTableCellEditor()
    /**
     * Renders no text and paints the cell with the row's light colour. Color(int) treats the
     * 24-bit value as opaque.
     */
    override fun getRenderer(item: LogHighlightingPattern): TableCellRenderer = object : DefaultTableCellRenderer() {
      override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, focus: Boolean, row: Int, column: Int): Component =
        super.getTableCellRendererComponent(table, "", selected, focus, row, column).also { background = Color(item.fgRgb) }
    }
  }

  /** The table rows as the settings would store them. */
  val patterns: List<LogHighlightingPattern> get() = table.listTableModel.items.map { it.copy() }

  // Compares copies of the current rows with the stored list, so a change in row order also counts
  // as modified.
  override fun isModified() = patterns != KubernetesLogsGlobalSettings.getInstance().logsHighlighters ||
                              dropAnsi.isSelected != KubernetesLogsSettings.instance.dropAnsi

  override fun apply() {
    // Ends any open cell edit first, so a value still in the editor is included before patterns is
    // read.
    table.stopEditing()
    KubernetesLogsGlobalSettings.getInstance().logsHighlighters = patterns
    KubernetesLogsSettings.instance.dropAnsi = dropAnsi.isSelected
  }

  override fun reset() {
    // The table model is given a mutable list because it adds and removes rows.
    table.listTableModel.items = KubernetesLogsGlobalSettings.getInstance().logsHighlighters.toMutableList()
    dropAnsi.isSelected = KubernetesLogsSettings.instance.dropAnsi
  }
}
