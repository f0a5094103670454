/*
 * Holds the opt-out markers that exclude YAML from Kubernetes handling, the regex that finds them,
 * and the token types scanned for them.
 */
package com.intellij.kubernetes

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.yaml.YAMLElementType
import org.jetbrains.yaml.YAMLTokenTypes

@ApiStatus.Internal
object K8sYamlMappings {

  val NO_K8S_DIRECTIVES: List<String> = listOf("nonk8s", "nonkubernetes")
  /**
   * Needs whitespace or a non-word character before the marker, so "# nonk8s" matches while
   * "nonk8sx" does not.
   */
  val NO_K8S_DIRECTIVE_REGEX: Regex = "[\\s\\W](${NO_K8S_DIRECTIVES.joinToString("|")})([\\s\\W]|\$)".toRegex()
  val NO_K8S_ANALYZED_TOKENS: List<YAMLElementType> = listOf(
    YAMLTokenTypes.COMMENT,
    YAMLTokenTypes.WHITESPACE,
    YAMLTokenTypes.INDENT,
    YAMLTokenTypes.EOL
  )
}
