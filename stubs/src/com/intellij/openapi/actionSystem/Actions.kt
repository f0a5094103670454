// Stand-in for the IDE host API: actions, groups, the event an action gets and the action manager.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.instantiate
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import javax.swing.Icon

/**
 * Only flips the selection through setSelected, and the host's ToggleAction does more: it also
 * records the new state in the event's presentation, which this stub's Presentation has no field
 * for.
 */
enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation: Presentation = Presentation(text).also {
    it.description = description
    it.icon = icon
  }

  constructor(text: String?) : this(text, null, null)

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun toString(): String = templatePresentation.text ?: javaClass.simpleName

  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<AnAction> = emptyArray()
  }
}

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String = ActionPlaces.UNKNOWN,
  val inputEvent: InputEvent? = null,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T : Any> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    /** The event for [action] in [dataContext], with a fresh copy of its template presentation. */
    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext, place: String = ActionPlaces.UNKNOWN,
                    inputEvent: InputEvent? = null): AnActionEvent =
      AnActionEvent(dataContext, action.templatePresentation.clone(), place, inputEvent)
  }
}

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val POPUP = "popup"
}

abstract class ActionGroup(text: String? = null, val isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  private val children = mutableListOf<AnAction>()

  constructor(vararg actions: AnAction) : this() {
    children += actions
  }

  constructor(actions: List<AnAction>) : this() {
    children += actions
  }

  fun add(action: AnAction) {
    children += action
  }

  fun addAll(actions: Collection<AnAction>) {
    children += actions
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(val text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  override fun toString(): String = "---" + (text?.let { " $it ---" } ?: "")

  companion object {
    private val instance = Separator()

    @JvmStatic
    fun getInstance(): Separator = instance

    @JvmStatic
    fun create(text: String? = null): Separator = Separator(text)
  }
}

abstract class ToggleAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  abstract fun isSelected(e: AnActionEvent): Boolean

  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

/** Actions and groups of plugin.xml by id, made on first use. */
class ActionManager private constructor() : ActionLookup() {
  private val actions = HashMap<String, AnAction>()

  private val nodes: Map<String, PluginXml.Node> by lazy {
    fun walk(node: PluginXml.Node): List<PluginXml.Node> =
      node.children.flatMap { if (it.name == "action" || it.name == "group") listOf(it) + walk(it) else emptyList() }
    PluginXml.root.children.filter { it.name == "actions" }.flatMap { walk(it) }.associateBy { it["id"]!! }
  }

  @Synchronized
  override fun findAction(id: String): AnAction? = actions[id] ?: nodes[id]?.let { node ->
    val action = node["class"]?.let { instantiate(PluginXml.loadClass(it), null) as AnAction }
                 ?: DefaultActionGroup(node["text"], node["popup"] == "true")
    (node["text"] ?: bundleText("${node.name}.$id.text"))?.let { action.templatePresentation.text = it }
    node["description"]?.let { action.templatePresentation.description = it }
    actions[id] = action
    if (node.name == "group" && action is DefaultActionGroup) {
      for (child in node.children) {
        when (child.name) {
          "action", "group" -> getAction(child["id"]!!)?.let { action.add(it) }
          "reference" -> getAction(child["ref"] ?: child["id"]!!)?.let { action.add(it) }
          "separator" -> action.add(Separator.create(child["text"]))
        }
      }
    }
    action
  }

  // Like the host, texts not written in plugin.xml come from its <resource-bundle>.
  private val bundle by lazy {
    PluginXml.root.children.firstOrNull { it.name == "resource-bundle" }?.let { java.util.ResourceBundle.getBundle(it.text) }
  }

  private fun bundleText(key: String): String? = bundle?.takeIf { it.containsKey(key) }?.getString(key)

  fun getId(action: AnAction): String? = synchronized(this) { actions.entries.firstOrNull { it.value === action }?.key }

  companion object {
    /**
     * One ActionManager serves the whole process and outlives
     * ApplicationManager.disposeApplication, while in the host ActionManager is an application
     * service.
     */
    private val shared by lazy { ActionManager() }

    @JvmStatic
    fun getInstance(): ActionManager = shared
  }
}
