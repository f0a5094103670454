// Stand-in for the IDE host API: the kind of a file, by name and extension.
package com.intellij.openapi.fileTypes

interface FileType {
  val name: String
}
