// Stand-in for the IDE host API: the data of the focused UI part, and opening pages in the browser.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import org.jetbrains.concurrency.Promise
import java.awt.KeyboardFocusManager
import java.util.concurrent.CompletableFuture

class DataManager private constructor() {
  /** What the UI part that has the focus offers; [focusedDataContext] stands for it where no window has the focus. */
  fun getDataContextFromFocusAsync(): Promise<DataContext> = Promise(CompletableFuture.completedFuture(
    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.let { ActionUtil.getDataContext(it) } ?: focusedDataContext))

  @Volatile
  var focusedDataContext: DataContext = DataContext { null }

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance() = instance
  }
}

object BrowserUtil {
  /** Without a desktop browser here, the page is printed. */
  @JvmStatic fun browse(url: String) = println("browser: $url")
}
