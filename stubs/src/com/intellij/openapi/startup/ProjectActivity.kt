// Stand-in for the IDE host API: work run once a project is open (extension com.intellij.postStartupActivity).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
