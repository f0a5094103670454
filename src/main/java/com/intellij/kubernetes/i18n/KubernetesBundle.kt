/*
 * Looks up localised UI messages by key.
 */
package com.intellij.kubernetes.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object KubernetesBundle {
  private const val BUNDLE = "messages.KubernetesBundle"
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    // Without params the text is returned as stored, without passing through MessageFormat.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
