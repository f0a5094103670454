/*
 * Forwards the deprecated monolith action hook straight to the YAML view action and adds no
 * behavior of its own.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.splitApi.DeprecatedMonolithActionDelegator
import com.intellij.kubernetes.view.ui.actions.KubernetesViewYAMLAction

import java.awt.Component
import java.awt.event.InputEvent

/**
 * Delegates the YAML view action to [KubernetesViewYAMLAction].
 */
@Deprecated("Migrate action to split mode, remove EP and implementations")
private class BackendKubernetesYamlActionDelegate : DeprecatedMonolithActionDelegator {

  /**
   * A null inputEvent is passed on unchanged rather than checked here.
   */
  override fun prepareDataContextAndExecuteYamlAction(component: Component, inputEvent: InputEvent?) {
    KubernetesViewYAMLAction.perform(component, inputEvent)
  }
}
