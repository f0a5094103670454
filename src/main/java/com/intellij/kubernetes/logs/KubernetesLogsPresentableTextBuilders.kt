/*
 * Builds small HTML strings for display: a summary of selected and excluded log patterns, a list
 * of log sources capped at two pods and two containers per pod, and the from/to bounds of a time
 * slice.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.logs.pattern.matching.LogCluster
import com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject
import com.intellij.openapi.util.NlsSafe

/**
 * Each section is emitted only when its list is non-empty, so two empty lists give just the html
 * wrapper.
 */
@NlsSafe // used only inside <html> block
fun buildPatternsDescriptionHtmlText(selectedPatterns: List<LogCluster>, excludedPatterns: List<LogCluster>): String =
  """
      <html>
      ${if (selectedPatterns.isNotEmpty())
           """
      <b>Selected patterns:</b><br/>
      ${selectedPatterns.joinToString(separator = "<br/>") { it.toHTML() }}<br/>
      """
        else ""
     }
      ${if (excludedPatterns.isNotEmpty())
           """
        <br/><b>Excluded patterns:</b><br/>
        ${excludedPatterns.joinToString(separator = "<br/>") { it.toHTML() }}<br/>
        """
        else ""
      }
      </html>
  """.trimIndent()

@NlsSafe // used only inside <html> block
fun getFormattedSourcesHtml(podsByName: List<Pair<String, List<KubernetesContainerObject>>>,
                            addEvents: Boolean): String {
  val builder = StringBuilder()
  builder.append("<html>")
  if (addEvents)
    builder.append("<b>Cluster Events</b>;&emsp;<br/>")

  // Only the first two pods are listed, and a pod with five containers shows two names followed by
  // ", + 3 more".
  podsByName.take(2).forEach { (podName, containers) ->
    builder.append("<b>Pod:</b> $podName&emsp;")
    builder.append(containers.take(2).joinToString(", ") { it.name })
    if (containers.size > 2)
      builder.append(", + ${containers.size - 2} more")
    builder.append(";<br/>")
  }

  // With four pods holding 1, 2, 3 and 4 containers, this appends "+ 2 more pods with 7 more
  // containers".
  if (podsByName.size > 2) {
    val morePods = podsByName.size - 2
    val moreContainers = podsByName.drop(2).sumOf { (_, containers) -> containers.size }
    builder.append("+ $morePods more pods with $moreContainers more containers")
  }

  builder.append("</html>")
  return builder.toString()
}

@NlsSafe // used only inside <html> block
fun getTimeSliceHtmlDescription(timeSlice: TimeSlice): String {
  val builder = StringBuilder()
  builder.append("<html>")

  val beginTime = timeSlice.beginTime
  val endTime = timeSlice.endTime

  // A null bound is left out, so an open-ended slice shows only its known side.
  if (beginTime != null)
    builder.append("<b>From:</b> ${prettyFormatInstant(beginTime)}<br/>")
  if (endTime != null)
    builder.append("<b>To:</b> ${prettyFormatInstant(endTime)}")

  builder.append("</html>")
  return builder.toString()
}
