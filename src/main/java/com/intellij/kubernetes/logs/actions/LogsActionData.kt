package com.intellij.kubernetes.logs.actions

import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.logs.LOGS_MANAGER_KEY
import com.intellij.openapi.actionSystem.AnActionEvent

/** The manager of the logs tab the action runs in; null elsewhere. */
fun AnActionEvent.logManager(): KubernetesContextLogsManager? = getData(LOGS_MANAGER_KEY)
