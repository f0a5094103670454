// Stand-in for the IDE host API: a file that lives only in memory.
package com.intellij.openapi.vfs

open class LightVirtualFile(override val name: String, private var content: CharSequence = "") : VirtualFile() {
  override val path: String get() = "/light/$name"
  override val isDirectory: Boolean get() = false
  override val parent: VirtualFile? get() = null
  override val isValid: Boolean get() = true
  override val isWritable: Boolean get() = true
  override val timeStamp: Long = System.currentTimeMillis()

  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(charset)
  override fun setBinaryContent(content: ByteArray) { this.content = String(content, charset) }
}
