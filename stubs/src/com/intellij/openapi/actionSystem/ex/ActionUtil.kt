// Stand-in for the IDE host API: runs an action as if invoked from a component, in that component's data context.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import java.awt.Component
import java.awt.event.InputEvent
import javax.swing.JComponent

/**
 * Data context convention of the stand-in: a UI part that offers data holds a [DataContext] as the client property
 * keyed `DataContext::class.java` (`component.putClientProperty(DataContext::class.java, ctx)`). The context of a
 * component asks those of the component and then of its parents, innermost first.
 */
object ActionUtil {
  @JvmStatic
  fun getDataContext(component: Component?): DataContext {
    val contexts = generateSequence(component) { it.parent }
      .mapNotNull { (it as? JComponent)?.getClientProperty(DataContext::class.java) as? DataContext }.toList()
    return DataContext { id -> contexts.firstNotNullOfOrNull { it.getData(id) } }
  }

  /**
   * Runs `update` and, if the action stays enabled and visible, `actionPerformed`; then [onDone].
   * A popup group shows its visible children in a list popup instead, and runs the chosen one.
   */
  @JvmStatic
  fun invokeAction(action: AnAction?, component: Component, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
    requireNotNull(action) { "No action to invoke" }
    val event = AnActionEvent.createEvent(action, getDataContext(component), place, inputEvent)
    action.update(event)
    if (!event.presentation.isEnabledAndVisible) return
    if (action is ActionGroup && action.isPopup) {
      val children = action.getChildren(event).filter { child ->
        child !is Separator && AnActionEvent.createEvent(child, event.dataContext, place).also { child.update(it) }.presentation.isVisible
      }
      val step = object : BaseListPopupStep<AnAction>(action.templatePresentation.text, children) {
        override fun getTextFor(value: AnAction): String = value.templatePresentation.text ?: value.toString()
        override fun onChosen(selectedValue: AnAction?, finalChoice: Boolean): PopupStep<*>? {
          selectedValue?.let { invokeAction(it, component, place, inputEvent, onDone) }
          return FINAL_CHOICE
        }
      }
      JBPopupFactory.getInstance().createListPopup(step).showUnderneathOf(component)
      return
    }
    action.actionPerformed(event)
    onDone?.run()
  }
}
