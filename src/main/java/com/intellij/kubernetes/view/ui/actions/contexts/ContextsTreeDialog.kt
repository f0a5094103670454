/*
 * Reads kubeconfig contexts under a modal progress and lets the user pick which ones to work with
 * in a checkbox tree. readContexts fetches the files, refreshes them, keeps only those that pass
 * checkConfiguration, and reads one configuration from them. ContextsTreeDialog shows one node per
 * kubeconfig URL, each holding one node per context. On OK it writes added and removed context
 * keys and any new config paths into the project settings, then refreshes the provider's
 * configuration before closing.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.ContextsConfiguration
import com.intellij.kubernetes.api.KubeConfigEx
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.contextKey
import com.intellij.kubernetes.api.settings.KubeConfigPathProvider
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.model.getKubeConfigPathsForProvider
import com.intellij.kubernetes.api.checkConfiguration
import com.intellij.kubernetes.api.readConfiguration
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.progress.forEachWithProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ThreeState
import java.awt.Dimension
import java.util.concurrent.CancellationException
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTree

private val LOG = logger<ContextsTreeDialog>()

fun readContexts(project: Project, kubeConfigFilesGetter: suspend () -> Collection<VirtualFile>): ContextsConfiguration {
  return runWithModalProgressBlocking(
    project,
    KubernetesBundle.message("group.Kubernetes.AddContexts.getting.contexts.progressTitle")
  ) {
    // Steps end at 33, 66 and 100 of 100, so fetching, checking and reading each take a third of
    // the bar.
    reportSequentialProgress(100) { reporter ->
      val kubeConfigFiles = reporter.nextStep(33) {
        kubeConfigFilesGetter()
      }
      KubeConfig.markDirtyAndRefresh(kubeConfigFiles)
      // Keeps the files' order and drops duplicates.
      val validConfigPaths = LinkedHashSet<VirtualFile>()
      reporter.nextStep(66) {
        kubeConfigFiles.forEachWithProgress { kubeConfigFile ->
          try {
            checkConfiguration(kubeConfigFile, project)
            validConfigPaths.add(kubeConfigFile)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            // An invalid file is only logged and skipped; if none pass, readConfiguration gets an
            // empty set.
            LOG.info(e.message)
          }
        }
      }
      reporter.nextStep(100) {
        // Read errors are logged, but whatever configuration was read is still returned.
        readConfiguration(validConfigPaths).let { (configuration, exceptions) ->
          exceptions.forEach { LOG.error(it) }
          configuration
        }
      }
    }
  }
}

/**
 * Lets the user check the contexts to work with, grouped by kubeconfig file. Configured contexts
 * start checked; the others start checked unless [defaultCheckState] is NO. OK stores the choice
 * and re-reads the configuration before the dialog returns, so callers see the new contexts.
 */
class ContextsTreeDialog(
  private val project: Project,
  contexts: Collection<Context>,
  private val kubeConfig: KubeConfigEx,
  defaultCheckState: ThreeState,
) : DialogWrapper(project) {
  /**
   * Maps each context to its leaf in tree order; the checked state is read back from here, not
   * from the tree.
   */
  private val contextNodes = LinkedHashMap<Context, CheckedTreeNode>()
  private val tree: CheckboxTree

  init {
    val configured = KubernetesApiProvider.getInstance(project).configuredContexts.toSet()
    val root = CheckedTreeNode(null)
    // distinct gives each context a single node, and grouping gives one file node per URL in
    // first-seen order.
    contexts.distinct().groupBy { it.kubeConfigUrl }.forEach { (url, inFile) ->
      val fileNode = CheckedTreeNode(url)
      for (context in inFile) {
        val node = CheckedTreeNode(context)
        // With YES or UNSURE every context starts checked; with NO only the configured ones do.
        node.isChecked = context in configured || defaultCheckState != ThreeState.NO
        fileNode.add(node)
        contextNodes[context] = node
      }
      // A file node starts checked only when all of its contexts are; the other URLs' entries are
      // filtered out.
      fileNode.isChecked = contextNodes.filterKeys { it.kubeConfigUrl == url }.values.all { it.isChecked }
      root.add(fileNode)
    }
    tree = CheckboxTree(ContextRenderer(), root).apply { isRootVisible = false }
    // With the root hidden, the visible rows are at most files plus contexts, which is no more
    // than twice the context count. Rows past the end are ignored by expandRow, so this expands
    // every file node.
    for (row in 0 until contexts.size * 2) tree.expandRow(row)
    title = KubernetesBundle.message("ContextsTreeDialog.title")
    // Called after tree is assigned, because building the dialog calls createCenterPanel, which
    // uses it.
    init()
  }

  fun getCheckedContexts(): List<Context> = contextNodes.filterValues { it.isChecked }.keys.toList()

  override fun createCenterPanel(): JComponent = JScrollPane(tree).apply { preferredSize = Dimension(640, 320) }

  override fun doOKAction() {
    val provider = KubernetesApiProvider.getInstance(project)
    val state = KubernetesApiProjectSettings.getInstance(project).state
    val checked = getCheckedContexts()
    for (context in checked) {
      state.addedContexts += contextKey(context)
      state.removedContexts -= contextKey(context)
    }
    // Only configured contexts that this dialog showed and the user unchecked are marked removed;
    // contexts not shown stay untouched.
    for (context in provider.configuredContexts.filter { it in contextNodes && it !in checked }) {
      state.addedContexts -= contextKey(context)
      state.removedContexts += contextKey(context)
    }
    // Adds each checked context's file once, and only if the provider does not already know it.
    val knownUrls = getKubeConfigPathsForProvider(provider).map { KubeConfigPathProvider.toUrl(it) }.toSet()
    state.configPaths.addAll(checked.map { it.kubeConfigUrl }.distinct().filter { it !in knownUrls })
    // Refreshing before super.doOKAction means the dialog closes only after the new settings are
    // read.
    runWithModalProgressBlocking(project, KubernetesBundle.message("k8s.config.progress.title.refreshing.config.files")) {
      provider.refreshConfiguration()
    }
    super.doOKAction()
  }

  private inner class ContextRenderer : CheckboxTree.CheckboxTreeCellRenderer() {
    override fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
      // File nodes hold the URL string and context nodes hold the Context; the root holds null and
      // renders nothing.
      when (val item = (value as? CheckedTreeNode)?.userObject) {
        is String -> textRenderer.append(VfsUtilCore.urlToPath(item), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        is Context -> {
          textRenderer.append(item.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
          textRenderer.append("  " + describe(item), SimpleTextAttributes.GRAY_ATTRIBUTES)
        }
      }
    }
  }

  /** The context's cluster, user, namespace and server, as its kubeconfig says. */
  private fun describe(context: Context): String {
    // No config for the context gives empty details.
    val config = kubeConfig.configOf(context) ?: return ""
    // Fields missing from the entry show as empty text, and a missing namespace shows as default.
    val entry = kubeConfig.namedEntry(config.contexts, context.name)?.get("context") as? Map<*, *>
    return KubernetesBundle.message("ContextsTreeDialog.context.details", entry?.get("cluster") ?: "", entry?.get("user") ?: "",
                                    config.namespace ?: "default", config.server ?: "")
  }
}
