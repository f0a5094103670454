// Stand-in for the IDE host API: a console; it prints to standard output and makes links of what the console filters find.
package com.intellij.execution.impl

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ConsoleViewImpl(private val project: Project, private val name: String) {
  private var length = 0

  fun print(text: String) {
    // This stub appends a newline to each text; the IDE's print adds none.
    val line = "$text\n"
    length += line.length
    println("console $name: $text")
    for (filter in ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { it.getDefaultFilters(project).asList() }) {
      val result = filter.applyFilter(line, length) ?: continue
      val lineStart = length - line.length
      val link = line.substring(result.highlightStartOffset - lineStart, result.highlightEndOffset - lineStart)
      println("console $name: link '$link'")
      links += link to result.hyperlinkInfo
    }
  }

  companion object {
    /** The links of all consoles, newest last, for a user (or the example) to click. */
    val links = CopyOnWriteArrayList<Pair<String, HyperlinkInfo>>()
  }
}
