// The start: does the host's part (open a project, load plugin.xml, run startup activities) and runs one command.
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.launch
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

private fun usage(): Nothing {
  System.err.println("usage: example/run <project-dir> action <id> [--selected true|false]")
  exitProcess(2)
}

fun main(args: Array<String>) {
  if (args.size < 2) usage()
  val folder = Paths.get(args[0])
  Files.createDirectories(folder)
  val project = Project(folder)
  println("project: ${project.basePath}")
  for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) {
    project.coroutineScope.launch { activity.execute(project) }
  }
  val options = args.drop(2).windowed(2, 2, partialWindows = true).filter { it[0].startsWith("--") }
    .associate { it[0].removePrefix("--") to it.getOrNull(1).orEmpty() }
  val code = when (args[1]) {
    "action" -> runAction(project, args.getOrNull(2) ?: usage(), options)
    else -> usage()
  }
  waitUntilSettled()
  Disposer.dispose(project)
  ApplicationManager.disposeApplication()
  exitProcess(code)
}

/** The data the Kubernetes view would give an action; later areas add their keys. */
private fun dataContext(project: Project, options: Map<String, String>): DataContext =
  SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()

private fun runAction(project: Project, id: String, options: Map<String, String>): Int {
  val action = ActionManager.getInstance().getAction(id) ?: run {
    println("no action registered as $id")
    return 1
  }
  val event = AnActionEvent.createEvent(action, dataContext(project, options), "HostExample")
  update(action, event)
  val presentation = event.presentation
  println("action $id: text=${presentation.text} visible=${presentation.isVisible} enabled=${presentation.isEnabled}")
  if (action is ActionGroup) {
    val children = action.getChildren(event)
    println("group $id: ${children.size} children")
    children.forEach { child ->
      val childEvent = AnActionEvent.createEvent(child, event.dataContext, "HostExample")
      update(child, childEvent)
      println("  - ${childEvent.presentation.text ?: child} (visible=${childEvent.presentation.isVisible}, enabled=${childEvent.presentation.isEnabled})")
    }
    return 0
  }
  if (!presentation.isEnabledAndVisible) {
    println("action $id is not enabled here")
    return 1
  }
  SwingUtilities.invokeAndWait {
    if (action is ToggleAction) {
      val state = options["selected"]?.toBoolean() ?: !action.isSelected(event)
      action.setSelected(event, state)
      println("action $id: selected=${action.isSelected(event)}")
    }
    else action.actionPerformed(event)
  }
  println("action $id performed")
  return 0
}

private fun update(action: AnAction, event: AnActionEvent) {
  if (action.getActionUpdateThread() == ActionUpdateThread.EDT) SwingUtilities.invokeAndWait { action.update(event) }
  else action.update(event)
}

/** Lets work the command started finish: waits for open windows, then for a quiet moment. */
private fun waitUntilSettled() {
  val settle = System.getProperty("host.settle", "1500").toLong()
  Thread.sleep(settle)
  while (Window.getWindows().any { it.isShowing }) Thread.sleep(200)
}
