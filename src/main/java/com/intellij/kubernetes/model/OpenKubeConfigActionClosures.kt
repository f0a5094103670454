/*
 * Shows the kubeconfig files a context has in a popup and navigates to the chosen one; a
 * comparator orders files by path.
 */
package com.intellij.kubernetes.model

import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.openapi.vfs.VirtualFile

/** The popup of kubeconfig files to open when a context has several. */
internal class OpenKubeConfigActionActionPerformedClosure2(
  private val navigator: OpenKubeConfigAction.Navigator,
  title: String?,
  files: List<VirtualFile>,
) : BaseListPopupStep<VirtualFile>(title, files) {
  override fun getTextFor(value: VirtualFile): String = value.presentableUrl

  override fun onChosen(selectedValue: VirtualFile?, finalChoice: Boolean): PopupStep<*>? {
    // Navigation is scheduled, not done inside the popup callback.
    selectedValue?.let { navigator.scheduleNavigateTo(it) }
    // Closes the popup.
    return FINAL_CHOICE
  }
}

internal class OpenKubeConfigActionActionPerformedInlinedSortedByClosure<T : VirtualFile> : Comparator<T> {
  /**
   * Plain string comparison, so case matters: /B sorts before /a.
   */
  override fun compare(a: T, b: T): Int = a.path.compareTo(b.path)
}
