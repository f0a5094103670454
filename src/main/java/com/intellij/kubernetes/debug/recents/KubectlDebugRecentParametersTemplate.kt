/*
 * Holds one saved set of kubectl debug parameters plus its display name.
 */
package com.intellij.kubernetes.debug.recents

import com.intellij.kubernetes.debug.calculateDebugParametersTemplateName

data class KubectlDebugRecentParametersTemplate(
  var target: String,
  var image: String,
  var optionalParameters: String,
  var name: String) {

  constructor() : this("", "", "", "")

  /**
   * Leaves the name to calculateDebugParametersTemplateName, computed from the three values.
   */
  constructor(target: String, image: String, optionalParameters: String) : this(target, image, optionalParameters,
    calculateDebugParametersTemplateName(target, image, optionalParameters))

}
