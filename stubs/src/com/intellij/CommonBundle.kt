// Stand-in for the IDE host API: common button texts.
package com.intellij

object CommonBundle {
  @JvmStatic
  fun getAddButtonText(): String = "Add"
}
