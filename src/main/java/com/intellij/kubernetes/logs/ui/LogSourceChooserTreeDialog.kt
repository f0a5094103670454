package com.intellij.kubernetes.logs.ui

import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.openapi.diagnostic.Logger

/**
 * Logs under the KubernetesContextLogsManager category, not under this file's own class.
 */
private val LOG = Logger.getInstance(KubernetesContextLogsManager::class.java)
