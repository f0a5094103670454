// Stand-in for the IDE host API: a project's id as passed over RPC, resolved against the open projects.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val value: String)

fun Project.projectId(): ProjectId = ProjectId(locationHash)

fun ProjectId.findProjectOrNull(): Project? = Project.openProjects.firstOrNull { it.projectId() == this }
