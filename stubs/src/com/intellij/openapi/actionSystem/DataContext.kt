// Stand-in for the IDE host API: typed keys and the data context actions read them from.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DataKey<T : Any> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  fun `is`(dataId: String): Boolean = dataId == name

  override fun toString(): String = name

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

/**
 * The companion holds nothing here, while the host's DataContext offers EMPTY_CONTEXT.
 */
fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
  }
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}
