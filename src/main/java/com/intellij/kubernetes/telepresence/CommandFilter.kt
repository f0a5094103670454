/*
 * Console output filter that makes a command in a matching line clickable. A line qualifies only
 * if it contains commandOccurence, which by default is "please run '<command>'". The command text
 * inside that line then becomes the hyperlink. Clicking the link fetches the focused data context
 * asynchronously, takes the Kubernetes API model from it and passes the model to the subclass's
 * invoke.
 */
package com.intellij.kubernetes.telepresence

import com.intellij.execution.filters.Filter
import com.intellij.ide.DataManager
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.view.ui.actions.getApiModel
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.text.findTextRange
import org.jetbrains.concurrency.Promise

abstract class CommandFilter(val command: String, val commandOccurence: String = "please run '$command'", val autoInvoke: Boolean) : Filter {

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    if (!line.contains(commandOccurence)) {
      return null
    }
    // A line without the command text gets no link, even if commandOccurence matched.
    val textRange = findTextRange(line, command) ?: return null
    // entireLength is the end offset of this line in the whole output, so entireLength -
    // line.length is the line's start offset. Example: entireLength 120, a line of length 40 and
    // the command at 10..25 give a link over 90..105.
    return Filter.Result(entireLength - line.length + textRange.startOffset,
                         entireLength - line.length + textRange.endOffset,
                         {
                           val dataContextFromFocusAsync: Promise<DataContext> = DataManager.getInstance().getDataContextFromFocusAsync()
                           // The click handler returns at once. invoke runs later, and only if the
                           // promise succeeds; a missing model is just logged.
                           dataContextFromFocusAsync.onSuccess { dataContext ->
                             val apiModel = getApiModel(dataContext)
                             if (apiModel == null) {
                               Logger.getInstance(CommandFilter::class.java).warn("No apiModel in TelepresenceConsoleFilter")
                             }
                             else {
                               invoke(apiModel)
                             }
                           }
                         })
  }

  /**
   * Receives the model from the focused context, once per click that yields a model.
   */
  abstract fun invoke(apiModel: KubernetesApiModelInterface)
}
