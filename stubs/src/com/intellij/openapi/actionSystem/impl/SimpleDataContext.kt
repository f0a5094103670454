// Stand-in for the IDE host API: a data context over a map, with an optional parent context.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

class SimpleDataContext private constructor(private val map: Map<String, Any>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = map[dataId] ?: parent?.getData(dataId)

  class Builder internal constructor(private val parent: DataContext?) {
    private val map = HashMap<String, Any>()

    fun <T : Any> add(key: DataKey<T>, value: T?): Builder {
      if (value != null) map[key.name] = value
      return this
    }

    fun build(): DataContext = SimpleDataContext(map, parent)
  }

  companion object {
    @JvmStatic
    fun builder(): Builder = Builder(null)

    @JvmStatic
    fun builder(parent: DataContext?): Builder = Builder(parent)
  }
}
