package com.intellij.kubernetes.helm.chart

import com.intellij.openapi.vfs.VirtualFile

/** Files of Helm charts. */
object Chart {
  fun isChartDefinitionYaml(file: VirtualFile): Boolean = !file.isDirectory && file.name == "Chart.yaml"

  /** A file under the `templates` folder of a chart. */
  fun isChartsTemplateFile(file: VirtualFile): Boolean {
    var dir = file.parent
    while (dir != null) {
      // Any ancestor counts, so files in subfolders of templates match too, and the search goes on
      // upward past a templates folder with no Chart.yaml beside it.
      if (dir.name == "templates" && dir.parent?.findChild("Chart.yaml") != null) return true
      dir = dir.parent
    }
    return false
  }
}
