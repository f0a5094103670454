/*
 * Holds the values for one `kubectl debug` run; optionalParameters is one space-separated string.
 */
package com.intellij.kubernetes.debug

data class KubectlDebugParameters(val namespace: String,
                                  val pod: String,
                                  val target: String,
                                  val image: String,
                                  val optionalParameters: String)
