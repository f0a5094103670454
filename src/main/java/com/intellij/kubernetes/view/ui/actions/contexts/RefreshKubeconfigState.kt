/*
 * Suspends while the given API provider runs its refreshConfiguration, returning whatever that
 * call returns.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.kubernetes.api.KubernetesApiProviderInterface

internal suspend fun refreshKubeconfigState(apiProvider: KubernetesApiProviderInterface) =
  apiProvider.refreshConfiguration()
