package com.intellij.kubernetes.wsl

/** A tool's path: a `\\wsl$\<distro>\...` path runs inside that WSL distribution, any other as it is. */
class WslOrNativePath private constructor(val path: String) {
  private val wsl = Regex("""^\\\\wsl\$\\([^\\]+)(\\.*)$""").find(path)

  /** The command line that starts this executable. */
  val commandLine: List<String>
    get() = wsl?.let { listOf("wsl.exe", "-d", it.groupValues[1], "--exec", it.groupValues[2].replace('\\', '/')) } ?: listOf(path)

  override fun toString(): String = path

  companion object {
    fun create(path: String): WslOrNativePath = WslOrNativePath(path)
  }
}
