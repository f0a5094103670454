// Stand-in for the IDE host API: a text editor, as far as the plug-in asks about it.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

interface Editor {
  val project: Project?
  val document: Document
}
