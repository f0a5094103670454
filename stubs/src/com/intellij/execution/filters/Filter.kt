// Stand-in for the IDE host API: console filters, which find links in printed lines.
package com.intellij.execution.filters

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface Filter {
  /** [entireLength] is the console's length up to the end of [line]. */
  fun applyFilter(line: String, entireLength: Int): Result?

  /** A link over [highlightStartOffset, highlightEndOffset) of the console text. */
  class Result(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo)
}

/** Registered in plugin.xml as `<consoleFilterProvider implementation=…/>`: filters for every console. */
interface ConsoleFilterProvider {
  fun getDefaultFilters(project: Project): Array<Filter>

  companion object {
    val FILTER_PROVIDERS = ExtensionPointName<ConsoleFilterProvider>("com.intellij.consoleFilterProvider")
  }
}
