package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.logs.workloadPods
import com.intellij.kubernetes.view.mappers.KubernetesResourceMapper
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.kubernetes.view.nodes.workloads.getPodContainers
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.AnimatedIcon
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.ui.popup.JBPopup
import io.kubernetes.client.openapi.models.V1Pod

/** What the Kubernetes view puts in the data context: the model of the selected context and the selected resources. */
object KubernetesDataKeys {
  @JvmField
  val API_MODEL: DataKey<KubernetesApiModelInterface> = DataKey.create("Kubernetes.ApiModel")

  /** The selected nodes' resources: pods, containers, workloads. */
  @JvmField
  val SELECTED_RESOURCES: DataKey<List<Any>> = DataKey.create("Kubernetes.SelectedResources")

  /** How the selected resource is read: its kind. */
  @JvmField
  val MAPPER: DataKey<KubernetesResourceMapper<*, *>> = DataKey.create("Kubernetes.Mapper")
}

/** A selected node of the Kubernetes view. */
class KubernetesNodeDescriptor<T : Any>(val resource: T)

fun getApiModel(dataContext: DataContext): KubernetesApiModelInterface? = dataContext.getData(KubernetesDataKeys.API_MODEL)

fun getApiModel(e: AnActionEvent): KubernetesApiModelInterface? = getApiModel(e.dataContext)

/**
 * The JVM name differs because this extension would otherwise compile to the same signature as
 * getApiModel(AnActionEvent) above.
 */
@JvmName("getEventApiModel")
fun AnActionEvent.getApiModel(): KubernetesApiModelInterface? = getApiModel(dataContext)

/**
 * Reified T lets the safe cast check the real type. A selection of another type, or more than one
 * selection, gives null.
 */
private inline fun <reified T : Any> singleSelected(e: AnActionEvent): KubernetesNodeDescriptor<T>? =
  e.getData(KubernetesDataKeys.SELECTED_RESOURCES)?.singleOrNull()?.let { it as? T }?.let { KubernetesNodeDescriptor(it) }

/** The pod node, when exactly one pod is selected. */
fun getSelectedPodDescriptor(e: AnActionEvent): KubernetesNodeDescriptor<V1Pod>? = singleSelected(e)

/** The container node, when exactly one container is selected. */
fun getSelectedContainerDescriptor(e: AnActionEvent): KubernetesNodeDescriptor<KubernetesContainerObject>? = singleSelected(e)

/** The containers behind the selection: a pod's, the selected container, or those of a workload's pods. */
class ServiceContainers(private val apiModel: KubernetesApiModelInterface, private val selection: Any) {
  // A selection that is neither a container nor a pod is treated as a workload and matched against
  // the model's pod list. A null match gives no containers.
  suspend fun getContainers(): List<KubernetesContainerObject> = when (selection) {
    is KubernetesContainerObject -> listOf(selection)
    is V1Pod -> getPodContainers(apiModel.currentContextObject, selection)
    else -> workloadPods(apiModel.getResource(KubernetesEntity.Pod).getValueOrEmptyList(), selection).orEmpty()
      .flatMap { getPodContainers(apiModel.currentContextObject, it) }
  }
}

/** null when the selection has no containers to offer. */
fun getServiceContainers(e: AnActionEvent): ServiceContainers? {
  val apiModel = getApiModel(e) ?: return null
  val selection = e.getData(KubernetesDataKeys.SELECTED_RESOURCES)?.singleOrNull() ?: return null
  // workloadPods is called with an empty pod list only to test the selection's kind; a non-null
  // result is taken to mean the selection is a workload.
  return if (selection is V1Pod || selection is KubernetesContainerObject || workloadPods(emptyList(), selection) != null) ServiceContainers(apiModel, selection) else null
}

/** Shows the popup under the clicked component, or where the data context suggests. */
fun JBPopup.show(e: AnActionEvent) {
  val component = e.inputEvent?.component
  // A component that is no longer on screen cannot anchor the popup, so the data context places it
  // instead.
  if (component != null && component.isShowing) showUnderneathOf(component) else showInBestPositionFor(e.dataContext)
}

/** Shows a spinner as the action's icon while [compute] runs. */
suspend fun <T> AnActionEvent.computeWithProgressIcon(compute: suspend () -> T): T {
  // The previous icon, possibly null, is restored in finally, even when compute throws or is
  // cancelled.
  val icon = presentation.icon
  presentation.icon = AnimatedIcon.Default.INSTANCE
  try {
    return compute()
  }
  finally {
    presentation.icon = icon
  }
}
