/*
 * Shows a checkable tree built by KubernetesLogSourcesTree over a registry the dialog owns, with
 * every node unchecked at first. On validation and on OK, the chosen sources are read back:
 * containers from the registry and the cluster events choice from the tree. The result is then
 * appended to the caller's list.
 */
package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.KubernetesEventContainerObject
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CheckedTreeNode
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.openapi.diagnostic.Logger

/**
 * Messages from this dialog go under the KubernetesContextLogsManager logger category.
 */
private val LOG = Logger.getInstance(KubernetesContextLogsManager::class.java)

/**
 * Lets the user check the containers (and the cluster events) to show, grouped by workload. OK
 * fills [finalContainers]; it is refused while nothing is checked.
 */
class LogSourceChooserTreeDialog(
  private val apiModel: KubernetesApiModelInterface,
  private val finalContainers: MutableList<KubernetesContainerObject>,
) : DialogWrapper(apiModel.project) {
  // Declared before sourcesTree because the tree is built with it; maps each container to its leaf
  // nodes.
  private val registry = ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>()
  private val sourcesTree = KubernetesLogSourcesTree(apiModel, registry)

  init {
    title = KubernetesBundle.message("k8s.logs.chooser.title")
    sourcesTree.tree.addCheckboxTreeListener(LogSourceChooserTreeDialogClosure2())
    // Nothing is chosen at first.
    (sourcesTree.tree.model.root as CheckedTreeNode).depthFirstEnumeration().toList().filterIsInstance<CheckedTreeNode>().forEach { it.isChecked = false }
    // DialogWrapper.init() builds the UI through createCenterPanel, so the unchecked state is
    // already set when the panel is created.
    init()
  }

  private fun checkedNodes(): List<CheckedTreeNode> =
    (sourcesTree.tree.model.root as CheckedTreeNode).depthFirstEnumeration().toList().filterIsInstance<CheckedTreeNode>().filter { it.isChecked }

  private fun checkedSources(): List<KubernetesContainerObject> {
    // Containers come from registry keys, so one listed under several groups counts once. A key
    // counts when any of its nodes is checked, and the keys are sorted with compareTo.
    val containers = registry.filterValues { nodes -> nodes.values.any { it.isChecked } }.keys.sortedWith { a, b -> a.compareTo(b) }
    val events = checkedNodes().any { it.userObject is LogClusterEventsNodeDescriptor }
    // Example: two checked containers plus the checked events node give three entries, with the
    // event source last.
    return containers + listOfNotNull(if (events) KubernetesEventContainerObject(apiModel.currentContextObject) else null)
  }

  override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
    add(sourcesTree.installSearchField(), BorderLayout.NORTH)
    add(JScrollPane(sourcesTree.tree).apply { preferredSize = Dimension(480, 400) }, BorderLayout.CENTER)
  }

  override fun doValidate(): ValidationInfo? =
    if (checkedSources().isEmpty()) ValidationInfo(KubernetesBundle.message("k8s.logs.chooser.nothing.checked")) else null

  override fun doOKAction() {
    // Appends rather than replaces, and does so before super closes the dialog.
    finalContainers += checkedSources()
    LOG.info("Logs sources chosen: $finalContainers")
    super.doOKAction()
  }
}
