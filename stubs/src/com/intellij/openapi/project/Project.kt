// Stand-in for the IDE host API: a project over a folder on disk.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Path

class Project(folder: Path) : ComponentManager("project") {
  private val root: Path = folder.toAbsolutePath().normalize()

  val name: String = root.fileName?.toString() ?: root.toString()
  val basePath: String = root.toString()
  override val stateDirectory: Path = root.resolve(".idea")
  val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())

  init {
    synchronized(registry) { registry += this }
    Disposer.register(ApplicationManager.getApplication(), this)
  }

  override fun dispose() {
    synchronized(registry) { registry -= this }
    super.dispose()
  }

  override fun toString() = "Project(name=$name, path=$basePath)"

  companion object {
    private val registry = mutableListOf<Project>()

    /** Projects made and not yet disposed. */
    @JvmStatic
    val openProjects: List<Project> get() = synchronized(registry) { registry.toList() }
  }
}

/** Marks actions and extensions that may run while indexes are built; the stand-in never indexes. */
interface DumbAware

object DumbService {
  /**
   * Always false in this stub, unlike IntelliJ, which answers true while indexing.
   */
  @JvmStatic
  fun isDumb(project: Project): Boolean = false
}
