// Stand-in for the IDE host API: the topic that tells version control views a file's base content changed.
package com.intellij.openapi.vcs.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface VcsBaseContentProviderListener {
  fun onFileBaseContentChanged(file: VirtualFile)

  companion object {
    @JvmField
    val TOPIC: Topic<VcsBaseContentProviderListener> = Topic(VcsBaseContentProviderListener::class.java)
  }
}
