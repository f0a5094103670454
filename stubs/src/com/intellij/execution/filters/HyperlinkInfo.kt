// Stand-in for the IDE host API: what a click on a link in console text does.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
  fun navigate(project: Project)
}
