package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.util.KubernetesStateFlowWatcher
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull

import io.kubernetes.client.common.KubernetesObject

/**
 * Returns null when the project or a matching model cannot be found.
 */
private suspend fun <T : KubernetesObject> getFlowValue(projectId: ProjectId, context: Context, entity: KubernetesEntity<T, *>): KubernetesStateFlowWatcher<T>? {
  return getModel(projectId, context)?.getResource(entity)
}

private suspend fun getModel(projectId: ProjectId, context: Context): KubernetesApiModel? {
  // A project id that no longer resolves, for example after the project closed, gives null instead
  // of an error.
  val project = projectId.findProjectOrNull() ?: return null
  // A model of a different type also gives null.
  return KubernetesApiProvider.getInstanceAsync(project).findModel(context) as? KubernetesApiModel
}
