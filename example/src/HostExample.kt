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
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.view.nodes.workloads.getPodContainers
import com.intellij.kubernetes.view.ui.actions.KubernetesDataKeys
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.splitApi.ApiEvent
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiModelRemoteApiDescriptorImpl
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiProviderRemoteApiDescriptorImpl
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.ide.progress.runningModalProgresses
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.backend.RemoteApis
import com.intellij.ui.EditorNotifications
import com.jetbrains.jsonSchema.JsonSchemaValidation
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import com.intellij.kubernetes.logs.KubernetesLogsVirtualFile
import com.intellij.kubernetes.splitApi.RemoteLogsApi
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.view.ui.settings.KubernetesTestButtonComponent
import com.intellij.kubernetes.view.ui.settings.KubernetesViewConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.ui.HostAutomation
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.instantiate
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLFile
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.ide.DataManager
import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.kubernetes.telepresence.TelepresenceModel
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JPanel
import kotlinx.coroutines.runBlocking
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Prints the usage line to standard error and exits with status 2. Its Nothing type lets a missing
 * argument end the run from inside an expression, as in `args.getOrNull(2) ?: usage()`.
 */
private fun usage(): Nothing {
  System.err.println("usage: example/run <project-dir> <command> [args], with the commands of README.md")
  exitProcess(2)
}

/**
 * Runs the startup activities without waiting for them, dispatches one command, then lets the
 * command's work settle. It then offers surveys, prints the log tabs and clusters, disposes the
 * project and application, and exits with the command's code.
 */
fun main(args: Array<String>) {
  if (args.size < 2) usage()
  val folder = Paths.get(args[0])
  // Creates the folder and any missing parents, so a project can be opened at a path that does not
  // exist yet; an existing folder is left as it is.
  Files.createDirectories(folder)
  val project = Project(folder)
  println("project: ${project.basePath}")
  // Each activity runs in the project's scope and is not awaited here; commands that need the
  // kubeconfig read wait for it themselves through awaitStateConfigured.
  for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) {
    project.coroutineScope.launch { activity.execute(project) }
  }
  // Every argument after the command that starts with "--" becomes a key whose value is the next
  // argument, or "" when it is the last. For example, `--context c --fix` gives {context=c,
  // fix=""}. A following "--" argument is still taken as the value, and a repeated key keeps its
  // last value.
  val options = args.drop(2).let { rest ->
    rest.indices.filter { rest[it].startsWith("--") }.associate { rest[it].removePrefix("--") to rest.getOrElse(it + 1) { "" } }
  }
  // Each branch returns the process exit code. A missing positional argument goes to usage() and
  // exits with 2, and a non-numeric offset for complete or intention throws. new-resource needs at
  // least a folder, a name and a kind.
  val code = when (args[1]) {
    "action" -> runAction(project, args.getOrNull(2) ?: usage(), options)
    "rpc" -> runRpc(project, args.getOrNull(2) ?: usage(), options)
    "notifications" -> showNotifications(project, file(args.getOrNull(2) ?: usage()), options["click"])
    "schema" -> validateSchema(project, file(args.getOrNull(2) ?: usage()))
    "events" -> openEvents(project, options)
    "settings" -> showSettings(project, options)
    "inspect" -> inspect(project, file(args.getOrNull(2) ?: usage()), options["fix"])
    "inlays" -> inlays(project, file(args.getOrNull(2) ?: usage()), options)
    "complete" -> complete(project, file(args.getOrNull(2) ?: usage()), args.getOrNull(3)?.toInt() ?: usage(), options)
    "intention" -> runIntentions(project, file(args.getOrNull(2) ?: usage()), args.getOrNull(3)?.toInt() ?: usage())
    "new-resource" -> newResource(project, args.drop(2).takeIf { it.size >= 3 } ?: usage())
    else -> usage()
  }
  // Gives the command's background work and any dialogs it opened time to finish before idle-time
  // surveys are checked.
  waitUntilSettled()
  // The IDE is idle now: surveys whose conditions hold are offered.
  FeedbackSurvey.onIdle(project)
  // With no sleep, this only flushes the event queue and waits out any dialog or modal progress
  // the survey step opened.
  waitUntilSettled(0)
  printLogTabs(project, options)
  printClusters(project)
  // The project and application are disposed before exit, so services they own, such as a
  // connected context's proxy, are shut down.
  Disposer.dispose(project)
  ApplicationManager.disposeApplication()
  exitProcess(code)
}

/** The data the Kubernetes view would give an action: the project, the model of a context and the selected node. */
private fun dataContext(project: Project, options: Map<String, String>): DataContext {
  // Without --context, the data holds only the project.
  val builder = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project)
  val contextName = options["context"] ?: return builder.build()
  val provider = KubernetesApiProvider.getInstance(project)
  // Waits until the kubeconfig is read, then takes the first model whose current context has the
  // given name. No match prints a message and exits with 1.
  val model = runBlocking {
    provider.awaitStateConfigured()
    provider.apiModels.firstOrNull { it.currentContext == contextName }
  } ?: run {
    println("no configured context $contextName")
    exitProcess(1)
  }
  // The view shows a context once its connection attempt is over, with its Telepresence state.
  runBlocking { runCatching { model.apiClient() } }
  if (TelepresenceModel.isEnabled()) runBlocking { model.telepresenceModel.updateAvailability(true) }
  builder.add(KubernetesDataKeys.API_MODEL, model)
  // --namespace all is passed as null. join() blocks until the switch is done, so the pods read
  // below come from the chosen namespace.
  options["namespace"]?.let { runBlocking { model.scheduleSetNamespace(it.takeIf { n -> n != "all" }).join() } }
  // --pod takes namespace/name; a spec without a slash makes the destructuring throw. With
  // --container, that container of the pod becomes the selection instead of the pod.
  val selected = options["pod"]?.let { spec ->
    val (namespace, name) = spec.split("/", limit = 2)
    val pod = runBlocking { model.getResource(KubernetesEntity.Pod).getValue() }
                .firstOrNull { it.metadata?.namespace == namespace && it.metadata?.name == name }
              ?: fail(project, "no pod $spec")
    options["container"]?.let { container ->
      getPodContainers(model.currentContextObject, pod).firstOrNull { it.name == container } ?: fail(project, "no container $container")
    } ?: pod
  }
  // --resource takes kind/namespace/name and reads the object straight through the API client. Any
  // failure while connecting or reading ends the run as "no resource". A mapper for that kind is
  // added so actions can treat the selection as that kind.
  options["resource"]?.let { spec ->
    val (kind, namespace, name) = spec.split("/", limit = 3)
    val entity = KubernetesEntity.byKind(kind) ?: fail(project, "no kind $kind")
    val resource = runCatching { runBlocking { (model as KubernetesApiModel).apiClient().let { entity.read(it, namespace, name) } } }.getOrNull()
                   ?: fail(project, "no resource $spec")
    builder.add(KubernetesDataKeys.MAPPER, KubernetesResourceMapper(entity))
    builder.add(KubernetesDataKeys.SELECTED_RESOURCES, listOf(resource))
  }
  // The --pod selection is added after any --resource one.
  selected?.let { builder.add(KubernetesDataKeys.SELECTED_RESOURCES, listOf(it)) }
  return builder.build()
}

/** Ends the run as its normal end does, so no `kubectl proxy` of a connected context is left running. */
private fun fail(project: Project, message: String): Nothing {
  println(message)
  Disposer.dispose(project)
  ApplicationManager.disposeApplication()
  exitProcess(1)
}

/**
 * Resolves the path against the working directory. A file the VFS cannot find ends the run with 1.
 */
private fun file(path: String): VirtualFile =
  VirtualFileManager.getInstance().findFileByNioPath(Paths.get(path).toAbsolutePath()) ?: run { println("no file $path"); exitProcess(1) }

/** Calls the registered remote APIs the way a frontend would; flows are followed for a few seconds. */
private fun runRpc(project: Project, calls: String, options: Map<String, String>): Int = runBlocking {
  // Both remote APIs must be registered, or the `!!` throws.
  val provider = RemoteApis.get(RemoteKubernetesApiProviderRemoteApiDescriptorImpl)!!
  val model = RemoteApis.get(RemoteKubernetesApiModelRemoteApiDescriptorImpl)!!
  // --project-id lets the calls address a project id other than this one.
  val id = options["project-id"]?.let { ProjectId(it) } ?: project.projectId()
  val local = KubernetesApiProvider.getInstance(project).also { it.awaitStateConfigured() }
  // An unknown or missing --context falls back to a context named "none" with an empty second
  // field.
  val context = options["context"]?.let { name -> local.configuredContexts.firstOrNull { it.name == name } } ?: Context("none", "")
  @Suppress("UNCHECKED_CAST")
  val entity = KubernetesEntity.byKind(options["entity"] ?: "Pod") as KubernetesEntity<KubernetesObject, *>
  val seconds = options["seconds"]?.toLong() ?: 3
  // Formats results: objects as namespace/name, events as their class name plus the key of their
  // value (which must be a Map.Entry), and lists element by element.
  fun show(value: Any?): String = when (value) {
    is KubernetesObject -> value.metadata.namespace + "/" + value.metadata.name
    is ApiEvent<*> -> value.javaClass.simpleName + " " + (value.value as Map.Entry<*, *>).key
    is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
    else -> value.toString()
  }
  // coroutineScope returns only after every launched flow collector has ended, so the function
  // lasts until the last flow's timeout.
  coroutineScope {
    // Calls are comma-separated and run in the order given; an unknown name is reported and
    // skipped.
    for (call in calls.split(',')) {
      val result: Any? = when (call) {
        "providerState" -> provider.getProviderState(id)
        "modelsAdded" -> provider.getApiModelsAdded(id)
        "modelsRemoved" -> provider.getApiModelsRemoved(id)
        "refreshing" -> provider.getIsRefreshing(id)
        "kubeConfigFilesUrls" -> provider.kubeConfigFilesUrls(id)
        "contextChanges" -> provider.contextChangesFlow(id)
        "configState" -> provider.configStateFlow(id)
        "clusterStatus" -> model.getClusterStatus(id, context)
        "watchingUpdates" -> model.getWatchingUpdatesFlow(id, context)
        "events" -> model.getEventFlow(id, context, entity)
        "listUpdates" -> model.getListUpdatesEventFlow(id, context, entity)
        "startWatching" -> model.scheduleStartWatching(id, context, entity)
        "restartWatching" -> model.scheduleRestartWatching(id, context, entity)
        "clear" -> model.clear(id, context, entity)
        "valueOrEmptyList" -> model.getValueOrEmptyList(id, context, entity)
        "kubectlGetValue" -> model.handleKubectlGetValue(id, context, entity)
        "refresh" -> local.refreshConfiguration()
        else -> { println("unknown call $call"); continue }
      }
      // A Flow is collected in its own coroutine for `seconds` × 1000 ms, for example 3000 ms by
      // default, and withTimeoutOrNull stops it without an error. Any other result is printed at
      // once.
      if (result is Flow<*>) launch { withTimeoutOrNull(seconds * 1000) { result.collect { println("$call: ${show(it)}") } } }
      else println("$call: ${show(result)}")
      // Gives a just-launched collector time to start before the next call, so events caused by a
      // later call such as refresh can reach it.
      delay(300)
    }
  }
  // The exit code is 0 whatever the calls returned.
  0
}

/** The banners the registered providers put above the file's editor; `--click` follows one link. */
private fun showNotifications(project: Project, file: VirtualFile, click: String?): Int {
  // Collects the banners again on each call and prints each banner's text with its link labels.
  fun panels() = EditorNotifications.collect(project, file).also { list ->
    println("banners of ${file.name}: ${list.size}")
    list.forEach { println("  ${it.text} [${it.links.keys.joinToString(" | ")}]") }
  }
  // The first collection waits until the kubeconfig is read and then 500 ms more, so providers
  // that depend on it can answer.
  val panels = runBlocking { KubernetesApiProvider.getInstance(project).awaitStateConfigured(); delay(500); panels() }
  click ?: return 0
  // Takes the first banner that has a link with exactly that label; if none has it, returns 1.
  val panel = panels.firstOrNull { click in it.links } ?: run { println("no link $click"); return 1 }
  panel.click(click)
  // Waits a second after the click, then prints the banners again to show what the click changed.
  Thread.sleep(1000)
  panels()
  return 0
}

private fun validateSchema(project: Project, file: VirtualFile): Int {
  runBlocking { KubernetesApiProvider.getInstance(project).awaitStateConfigured() }
  // A null result means no schema applies to the file, which is reported with exit code 0.
  val result = JsonSchemaValidation.validate(project, file) ?: run {
    println("no schema for ${file.name}")
    return 0
  }
  println("schema ${result.schemaName}: ${result.problems.size} problems")
  // An empty pointer is printed as "/", the document root.
  result.problems.forEach { println("  ${it.pointer.ifEmpty { "/" }}: ${it.message}") }
  // Returns 0 even when problems were found.
  return 0
}

/**
 * Lists the component followed by all its descendants, depth-first and in child order.
 */
private fun java.awt.Component.tree(): List<java.awt.Component> =
  listOf(this) + ((this as? java.awt.Container)?.components.orEmpty().flatMap { it.tree() })

/** The Kubernetes settings page, driven like a user would: paths typed, Test and Install pressed, Apply. */
private fun showSettings(project: Project, options: Map<String, String>): Int {
  val page = ShowSettingsUtil.getInstance().open(project, KubernetesViewConfigurable(project))
  val components = page.component.tree()
  // Group names are the titles of titled borders in the page.
  println("settings groups: " + components.mapNotNull { ((it as? javax.swing.JComponent)?.border as? javax.swing.border.TitledBorder)?.title })
  // Path fields and Test buttons are matched to tools by index: the first of each belongs to
  // kubectl and the second to helm, following their order in the component tree.
  val paths = components.filterIsInstance<TextFieldWithBrowseButton>()
  val tests = components.filterIsInstance<KubernetesTestButtonComponent>()
  val tools = listOf("kubectl", "helm")
  // --kubectl-path and --helm-path are typed on the Swing thread.
  SwingUtilities.invokeAndWait { tools.forEachIndexed { i, tool -> options["$tool-path"]?.let { paths[i].text = it } } }
  // Polls every 100 ms while the result text ends with "...", which the test shows while it runs.
  fun result(i: Int): String {
    while (tests[i].resultText.endsWith("...")) Thread.sleep(100)
    return tests[i].resultText
  }
  // The tool must be kubectl or helm; for any other name, indexOf gives -1 and the list access
  // throws.
  options["test"]?.let { tool ->
    val i = tools.indexOf(tool)
    SwingUtilities.invokeAndWait { tests[i].test() }
    // Lets the test replace the old result text before result() starts polling it.
    Thread.sleep(300)
    println("test $tool: ${result(i)}")
  }
  options["install"]?.let { tool ->
    val i = tools.indexOf(tool)
    // Presses the first button inside that tool's test component whose text starts with "Install".
    SwingUtilities.invokeAndWait { tests[i].tree().filterIsInstance<javax.swing.JButton>().first { it.text.startsWith("Install") }.doClick() }
    Thread.sleep(300)
    // Waits, with no time limit, until the result mentions a version or starts with "Cannot".
    while (!result(i).contains("version") && !result(i).startsWith("Cannot")) Thread.sleep(100)
    println("install $tool: ${result(i)}; path: ${paths[i].text}")
  }
  // A screenshot is taken only when the host.screenshots property is set.
  System.getProperty("host.screenshots")?.let { HostAutomation.screenshot(page.window, "settings") }
  // Changes are stored only with --apply true; the stored global values are then printed.
  if (options["apply"] == "true") {
    page.apply()
    val settings = KubernetesApiGlobalSettings.getInstance()
    println("stored: kubectl=${settings.kubectlPathString} helm=${settings.helmPathString} proxy=${settings.contextProxyCustomParameters}")
  }
  page.close()
  return 0
}

/**
 * The file must have a document, and its PSI must be YAML, or this throws.
 */
private fun yamlFile(project: Project, file: VirtualFile) =
  PsiDocumentManager.getInstance(project).getPsiFile(FileDocumentManager.getInstance().getDocument(file)!!) as YAMLFile

/**
 * The file's bytes are decoded with the platform's default charset.
 */
private fun printFile(file: VirtualFile) = println("${file.path}:\n" + String(file.contentsToByteArray()))

/** The leaf of [element] that covers [offset]. */
private fun leafAt(element: PsiElement, offset: Int): PsiElement =
  element.children.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }?.let { leafAt(it, offset) } ?: element

/** Runs every registered inspection over the file and prints the problems; [fix] is applied to the first problem that has it. */
private fun inspect(project: Project, file: VirtualFile, fix: String?): Int {
  val psi = yamlFile(project, file)
  val holder = ProblemsHolder()
  // Each localInspection entry's implementationClass is loaded and built with the project.
  val tools = PluginXml.extensions("com.intellij.localInspection").map { instantiate(PluginXml.loadClass(it["implementationClass"]!!), project) as LocalInspectionTool }
  // Every tool sees every element, parent before children, and all problems go into one holder.
  fun visit(element: PsiElement) {
    tools.forEach { it.checkElement(element, holder) }
    element.children.forEach { visit(it) }
  }
  visit(psi)
  println("problems in ${file.name}: ${holder.results.size}")
  for (problem in holder.results) {
    // A problem's range is relative to its element's start; without one, the whole element is
    // meant. For example, an element at 40..60 with range 2..5 marks 42..45.
    val start = problem.element.textRange.startOffset + (problem.range?.startOffset ?: 0)
    val end = problem.range?.let { problem.element.textRange.startOffset + it.endOffset } ?: problem.element.textRange.endOffset
    // The line number is the count of newlines before the start, plus one.
    val line = psi.text.substring(0, start).count { it == '\n' } + 1
    println("  line $line '${psi.text.substring(start, end)}': ${problem.message} ${problem.fixes.map { it.getFamilyName() }}")
  }
  if (fix == null) return 0
  // Picks the first problem, in report order, with a fix whose family name equals --fix; if there
  // is none, returns 1.
  val (problem, quickFix) = holder.results.firstNotNullOfOrNull { p -> p.fixes.firstOrNull { it.getFamilyName() == fix }?.let { p to it } } ?: return 1
  SwingUtilities.invokeAndWait { quickFix.applyFix(project, problem) }
  // Saving writes the changed document to disk, so printFile reads the fixed text.
  FileDocumentManager.getInstance().saveAllDocuments()
  printFile(file)
  return 0
}

/** The inlay hints of the file as an editor shows them, once the kubeconfig is read; `--click N` clicks the Nth. */
private fun inlays(project: Project, file: VirtualFile, options: Map<String, String>): Int {
  val psi = yamlFile(project, file)
  // A minimal editor that offers only the project and the file's document.
  val editor = object : Editor {
    override val project = project
    override val document = FileDocumentManager.getInstance().getDocument(file)!!
  }
  runBlocking { KubernetesApiProvider.getInstance(project).awaitStateConfigured() }
  val inlays = mutableListOf<Pair<Int, InlayPresentation>>()
  // Only inline hints are recorded, each as its offset and presentation.
  val sink = object : InlayHintsSink {
    override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
      inlays += offset to presentation
    }
  }
  // Providers are built from their implementationClass; one that returns no collector for this
  // file is skipped.
  for (provider in PluginXml.extensions("com.intellij.codeInsight.inlayProvider").map { instantiate(PluginXml.loadClass(it["implementationClass"]!!), project) as InlayHintsProvider<Any> }) {
    val collector = provider.getCollectorFor(psi, editor, provider.createSettings(), sink) ?: continue
    // Visits parents before children. Once collect returns false, `&&` and all() short-circuit, so
    // that provider's whole traversal ends there.
    fun visit(element: PsiElement): Boolean = collector.collect(element, editor, sink) && element.children.all { visit(it) }
    visit(psi)
  }
  inlays.forEachIndexed { i, (offset, presentation) ->
    val line = psi.text.substring(0, offset).count { it == '\n' } + 1
    // Shows the text from the start of the hint's line up to its offset. With no earlier newline,
    // lastIndexOf gives -1, so the text starts at 0.
    println("inlay $i at line $line after '${psi.text.substring(psi.text.lastIndexOf('\n', offset - 1) + 1, offset).trim()}': ${presentation.text}")
  }
  // Without --click, returns 0; an index with no hint returns 1.
  val clicked = inlays.getOrNull(options["click"]?.toInt() ?: return 0)?.second ?: return 1
  val event = MouseEvent(JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)
  // A left-button press at 0,0 on a new panel is queued on the Swing thread, and the function
  // returns without waiting; main's later settling lets it run.
  SwingUtilities.invokeLater { clicked.mousePressed(event, Point()) }
  return 0
}

private const val DUMMY_IDENTIFIER = "HostCompletionDummy"

/** Completion with the caret at [offset]: the items that match the typed prefix; `--select` inserts one as the host would. */
private fun complete(project: Project, file: VirtualFile, offset: Int, options: Map<String, String>): Int {
  // As the host does: completion runs on a copy with an identifier at the caret, so a value is always there.
  val text = yamlFile(project, file).text
  // The identifier is inserted at the caret, so the leaf found at the caret is the typed word plus
  // the identifier.
  val position = leafAt(YAMLFile.inMemory(file, project, text.substring(0, offset) + DUMMY_IDENTIFIER + text.substring(offset)), offset)
  // The leaf starts at or before the caret, so in the original text its start up to the caret is
  // what was typed. For example, in "kind: Depl|", the leaf "DeplHostCompletionDummy" gives the
  // prefix "Depl".
  val prefix = text.substring(position.textRange.startOffset, offset)
  val type = if (options["smart"] == "true") CompletionType.SMART else CompletionType.BASIC
  // Items from every contributor are merged and kept only if they start with the prefix,
  // case-sensitively.
  val items = PluginXml.extensions("com.intellij.completion.contributor")
    .flatMap { (instantiate(PluginXml.loadClass(it["implementationClass"]!!), project) as CompletionContributor).complete(position, type) }
    .filter { it.lookupString.startsWith(prefix) }
  items.forEach { println("item '${it.lookupString}'" + ((it as? LookupElementBuilder)?.typeText?.let { text -> " ($text)" } ?: "")) }
  // Without --select, returns 0; if no item's lookup string equals it exactly, returns 1.
  val chosen = items.firstOrNull { it.lookupString == (options["select"] ?: return 0) } ?: return 1
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  SwingUtilities.invokeAndWait {
    // The leaf's end minus the identifier's length is the end of the typed word in the original
    // text. For example, a leaf 10..33 minus 19 gives 10..14, "Depl", which is replaced by the
    // chosen item.
    document.setText(document.text.replaceRange(position.textRange.startOffset, position.textRange.endOffset - DUMMY_IDENTIFIER.length, chosen.lookupString))
    chosen.handleInsert(InsertionContext(project))
  }
  // Saving lets printFile show the completed text from disk.
  FileDocumentManager.getInstance().saveAllDocuments()
  printFile(file)
  return 0
}

/** Alt+Enter at [offset]: the registered intentions available there; the first available one is run and the file printed. */
private fun runIntentions(project: Project, file: VirtualFile, offset: Int): Int {
  val psi = yamlFile(project, file)
  val element = leafAt(psi, offset)
  // Intention entries name their class in a className child element; entries without one are
  // skipped.
  val intentions = PluginXml.extensions("com.intellij.intentionAction").mapNotNull { it.children.firstOrNull { c -> c.name == "className" }?.text }
    .map { instantiate(PluginXml.loadClass(it), project) as PsiElementBaseIntentionAction }
  // Availability is checked with no editor, only the element at the offset.
  val available = intentions.filter { it.isAvailable(project, null, element) }
  intentions.forEach { println("intention '${it.text}': ${if (it in available) "available" else "not available"}") }
  // If no intention is available, returns 1.
  val chosen = available.firstOrNull() ?: return 1
  SwingUtilities.invokeAndWait { chosen.invoke(project, null, element) }
  psi.save()
  printFile(file)
  return 0
}

/** New > Kubernetes Resource in folder [args]`[0]`, answering the dialog with the name and kind given. */
private fun newResource(project: Project, args: List<String>): Int {
  // Creates the folder and its parents in the VFS when they are missing.
  val folder = VfsUtil.createDirectories(Paths.get(args[0]).toAbsolutePath().toString())
  // Set before the action runs, because the dialog it opens takes its name, kind and confirmation
  // from these properties.
  System.setProperty("host.newName", args[1])
  System.setProperty("host.newKind", args[2])
  System.setProperty("host.dialogs", "ok")
  val action = ActionManager.getInstance().getAction("Kubernetes.NewResource")!!
  // The action sees the new folder as the selected file, so the resource is created there.
  val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, folder).build()
  SwingUtilities.invokeAndWait { action.actionPerformed(AnActionEvent.createEvent(action, context, "HostExample")) }
  // Success means a file named after the given name with a .yaml extension now exists in the
  // folder; otherwise returns 1.
  folder.findChild(args[1] + ".yaml")?.let(::printFile) ?: return 1
  return 0
}

private fun openEvents(project: Project, options: Map<String, String>): Int {
  // --context is required here; without it the data has no model, and usage() exits with 2.
  val model = dataContext(project, options).getData(KubernetesDataKeys.API_MODEL) ?: usage()
  // Opens the logs tab for that model. Its contents are printed later by printLogTabs in main.
  runBlocking { service<RemoteLogsApi>().openLogs(model) }
  return 0
}

/** The logs tabs: the options act on them like a user would, then their text is printed. */
private fun printLogTabs(project: Project, options: Map<String, String>) {
  // Re-reads the open editors on each call, so tabs opened in the meantime are included.
  val tabs = { FileEditorManager.getInstance(project).openFiles.filterIsInstance<KubernetesLogsVirtualFile>() }
  for (tab in tabs()) {
    val manager = tab.logManager
    // --filter sets the filter text; --regex true makes it a regular expression.
    options["filter"]?.let { text -> manager.stateManager.filterModel.updateSettings { it.copy(text = text, useRegex = options["regex"] == "true") } }
    if (options["columns"] == "true") {
      SwingUtilities.invokeAndWait {
        // The toggle runs with the tab's component as its context, as a click inside that tab
        // would.
        ActionUtil.invokeAction(ActionManager.getInstance().getAction("Kubernetes.Logs.ToggleColumns"), manager.uiManager.component, "HostExample", null, null)
      }
    }
    // After a second's wait, clicks the source of the line numbered by --click-source.
    options["click-source"]?.let { line -> Thread.sleep(1000); SwingUtilities.invokeAndWait { manager.uiManager.clickSourceOfLine(line.toInt()) } }
  }
  // Gives the tabs 3 s to render the changes made by any of these options.
  if (options.keys.any { it in setOf("filter", "columns", "click-source") }) Thread.sleep(3000)
  // Read on the EDT, after what the tab still renders there.
  fun text(tab: KubernetesLogsVirtualFile): String {
    var text = ""
    SwingUtilities.invokeAndWait { text = tab.logManager.uiManager.renderedText() }
    return text
  }
  // A tab loads its first page in the background: together they get up to 15 s to show a line.
  val bound = System.currentTimeMillis() + 15_000
  // Polls each tab every 200 ms until it shows text or the shared deadline passes.
  for (tab in tabs()) while (text(tab).isBlank() && System.currentTimeMillis() < bound) Thread.sleep(200)
  FileEditorManager.getInstance(project).screenshotOpenEditors()
  for (tab in tabs()) {
    println("logs tab '${tab.name}':")
    // Only non-blank lines are printed, indented.
    text(tab).lines().filter { it.isNotBlank() }.forEach { println("  $it") }
  }
}

/** What the Kubernetes view would show: each configured context, its status and its pods. */
private fun printClusters(project: Project) {
  // Does not create the provider: if neither the command nor an activity created it, nothing is
  // printed.
  val provider = project.getServiceIfCreated(KubernetesApiProvider::class.java) ?: return
  runBlocking {
    provider.awaitStateConfigured()
    provider.kubeconfigFilesState.errorMessage?.let { println("kubeconfig error: $it") }
    for (model in provider.apiModels) {
      // Failure to read pods is kept rather than thrown, so the context line is still printed,
      // just without pods.
      val pods = runCatching { model.getResource(KubernetesEntity.Pod).getValue() }
      val current = if (model.isSelectedAsCurrentCluster) " (current)" else ""
      println("context ${model.currentContext}$current: ${model.clusterStatus.value}, telepresence ${model.telepresenceModel.availability}")
      pods.getOrNull()?.forEach { println("  pod ${it.metadata?.namespace}/${it.metadata?.name}") }
    }
  }
}

private fun runAction(project: Project, id: String, options: Map<String, String>): Int {
  // An unknown id returns 1.
  val action = ActionManager.getInstance().getAction(id) ?: run {
    println("no action registered as $id")
    return 1
  }
  val event = AnActionEvent.createEvent(action, dataContext(project, options), "HostExample")
  // The presentation is filled in by update first, as the platform does before showing an action.
  update(action, event)
  val presentation = event.presentation
  println("action $id: text=${presentation.text} visible=${presentation.isVisible} enabled=${presentation.isEnabled}")
  // A group is not performed itself. Each child is updated with the group's data and listed, and
  // the function returns 0 whether or not a child ran.
  if (action is ActionGroup) {
    val children = action.getChildren(event)
    println("group $id: ${children.size} children")
    children.forEach { child ->
      val childEvent = AnActionEvent.createEvent(child, event.dataContext, "HostExample")
      update(child, childEvent)
      println("  - ${childEvent.presentation.text ?: child} (visible=${childEvent.presentation.isVisible}, enabled=${childEvent.presentation.isEnabled})")
    }
    // `--child N` runs the Nth child, as a click in the group's menu would.
    options["child"]?.let { children.getOrNull(it.toInt()) }?.let { child ->
      SwingUtilities.invokeAndWait { child.actionPerformed(AnActionEvent.createEvent(child, event.dataContext, "HostExample")) }
      println("child ${options["child"]} performed: ${child.templatePresentation.text}")
    }
    return 0
  }
  // A non-group action runs only if update left it both enabled and visible; otherwise returns 1.
  if (!presentation.isEnabledAndVisible) {
    println("action $id is not enabled here")
    return 1
  }
  SwingUtilities.invokeAndWait {
    if (action is ToggleAction) {
      // --selected sets the state explicitly, and any value other than "true" (case-insensitive)
      // means false; without it, the current state is flipped.
      val state = options["selected"]?.toBoolean() ?: !action.isSelected(event)
      action.setSelected(event, state)
      println("action $id: selected=${action.isSelected(event)}")
    }
    else action.actionPerformed(event)
  }
  println("action $id performed")
  // A click on a console link: the focused UI part is the view the action ran from.
  val linkText = options["console-link"] ?: return 0
  // Waits for the console to print its output before looking for the link.
  waitUntilSettled()
  // Navigation reads the focused data, so the action's own data is put there first.
  DataManager.getInstance().focusedDataContext = event.dataContext
  // Uses the most recent console link with exactly that text; if none matches, returns 1.
  val link = ConsoleViewImpl.links.lastOrNull { it.first == linkText } ?: return 1
  println("console link '$linkText' clicked")
  SwingUtilities.invokeAndWait { link.second.navigate(project) }
  return 0
}

private fun update(action: AnAction, event: AnActionEvent) {
  // Runs update on the thread the action asks for: on the Swing thread for EDT, otherwise on the
  // caller's thread.
  if (action.getActionUpdateThread() == ActionUpdateThread.EDT) SwingUtilities.invokeAndWait { action.update(event) }
  else action.update(event)
}

/** Lets work the command started finish: waits for open windows, then for a quiet moment. */
private fun waitUntilSettled(settle: Long = System.getProperty("host.settle", "1500").toLong()) {
  Thread.sleep(settle)
  // An empty invokeAndWait returns only after every event queued before it has been handled.
  SwingUtilities.invokeAndWait {}
  // Then polls every 200 ms until no dialog is showing and no modal progress is running.
  while (Window.getWindows().any { it.isShowing && it is java.awt.Dialog } || runningModalProgresses.get() > 0) Thread.sleep(200)
}
