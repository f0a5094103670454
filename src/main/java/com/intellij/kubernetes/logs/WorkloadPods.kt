/*
 * Finds the pods that belong to a selected workload so their logs can be shown. workloadPods
 * dispatches on the workload's type. Deployments use label selection alone. ReplicaSets,
 * DaemonSets, Jobs and StatefulSets first look for pods whose owner references carry the
 * workload's uid, and use the selector only when none are owned. CronJobs match pods through the
 * names of the jobs they spawn.
 */
package com.intellij.kubernetes.logs

import io.kubernetes.client.openapi.models.V1CronJob
import io.kubernetes.client.openapi.models.V1DaemonSet
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Job
import io.kubernetes.client.openapi.models.V1LabelSelector
import io.kubernetes.client.openapi.models.V1ObjectMeta
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import io.kubernetes.client.openapi.models.V1StatefulSet

/** The selector matches the labels: all matchLabels, and every matchExpression. An empty selector matches nothing. */
private fun V1LabelSelector?.matches(labels: Map<String, String>?): Boolean {
  // A null selector also matches nothing, so a workload without spec.selector yields no selected
  // pods.
  if (this == null || matchLabels.isNullOrEmpty() && matchExpressions.isNullOrEmpty()) return false
  // Pods with no labels are treated as having an empty map, so NotIn and DoesNotExist can still
  // succeed on them.
  val actual = labels.orEmpty()
  // A missing key reads as null, which is never in values. So "In" fails and "NotIn" passes: for
  // key tier with NotIn [db], a pod without tier matches. An unknown operator rejects the pod.
  return matchLabels.orEmpty().all { (k, v) -> actual[k] == v } && matchExpressions.orEmpty().all { e ->
    when (e.operator) {
      "In" -> actual[e.key] in e.values.orEmpty()
      "NotIn" -> actual[e.key] !in e.values.orEmpty()
      "Exists" -> e.key in actual
      "DoesNotExist" -> e.key !in actual
      else -> false
    }
  }
}

/**
 * Namespaces must be equal, so a selector never reaches pods in another namespace even when the
 * labels match.
 */
private fun List<V1Pod>.selectedBy(meta: V1ObjectMeta?, selector: V1LabelSelector?) =
  filter { it.metadata?.namespace == meta?.namespace && selector.matches(it.metadata?.labels) }

/** Pods owned by the workload of [uid] or, failing that, matched by its selector. */
private fun List<V1Pod>.ownedOrSelectedBy(meta: V1ObjectMeta?, selector: V1LabelSelector?): List<V1Pod> {
  // The null check on uid stops a workload with no uid from claiming pods whose owner reference
  // also lacks one. Ownership is checked without comparing namespaces.
  val owned = filter { pod -> pod.metadata?.ownerReferences.orEmpty().any { it.uid != null && it.uid == meta?.uid } }
  // The selector is the fallback only when no pod is owned, so owned pods are never mixed with
  // merely matching ones.
  return owned.ifEmpty { selectedBy(meta, selector) }
}

/**
 * Only the selector is used here; owner references are not consulted for deployments.
 */
fun getPodsForDeployment(allPods: List<V1Pod>, d: V1Deployment): List<V1Pod> = allPods.selectedBy(d.metadata, d.spec?.selector)

fun getPodsForReplicaSet(allPods: List<V1Pod>, rs: V1ReplicaSet): List<V1Pod> = allPods.ownedOrSelectedBy(rs.metadata, rs.spec?.selector)

fun getPodsForDaemonSet(allPods: List<V1Pod>, ds: V1DaemonSet): List<V1Pod> = allPods.ownedOrSelectedBy(ds.metadata, ds.spec?.selector)

fun getPodsForJob(allPods: List<V1Pod>, job: V1Job): List<V1Pod> = allPods.ownedOrSelectedBy(job.metadata, job.spec?.selector)

/**
 * Declared as an extension on the pod list, unlike its siblings, and called that way from
 * workloadPods.
 */
fun List<V1Pod>.getPodsForStatefulSet(ss: V1StatefulSet): List<V1Pod> = ownedOrSelectedBy(ss.metadata, ss.spec?.selector)

/** Pods of the jobs the cron job made: owned by, or labelled with, a job named `<cronjob>-<digits>`. */
fun getPodsForCronJob(allPods: List<V1Pod>, cronJob: V1CronJob): List<V1Pod> {
  // The name is escaped and the whole job name must match: for cron job backup, backup-28123450
  // matches, while backup-x and backup-1-a do not.
  val jobName = Regex(Regex.escape(cronJob.metadata?.name.orEmpty()) + "-\\d+")
  // A pod counts if a Job owner reference or its job-name label has such a name, within the cron
  // job's namespace.
  return allPods.filter { pod ->
    pod.metadata?.namespace == cronJob.metadata?.namespace &&
    (pod.metadata?.ownerReferences.orEmpty().any { it.kind == "Job" && jobName.matches(it.name) } ||
     pod.metadata?.labels?.get("job-name")?.let { jobName.matches(it) } == true)
  }
}

/** The pods of a selected workload, null when the selection is no workload. */
fun workloadPods(allPods: List<V1Pod>, selection: Any): List<V1Pod>? = when (selection) {
  is V1Deployment -> getPodsForDeployment(allPods, selection)
  is V1StatefulSet -> allPods.getPodsForStatefulSet(selection)
  is V1DaemonSet -> getPodsForDaemonSet(allPods, selection)
  is V1ReplicaSet -> getPodsForReplicaSet(allPods, selection)
  is V1Job -> getPodsForJob(allPods, selection)
  is V1CronJob -> getPodsForCronJob(allPods, selection)
  else -> null
}
