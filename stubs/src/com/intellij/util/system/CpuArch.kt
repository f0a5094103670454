// Stand-in for the IDE host API: which CPU this is.
package com.intellij.util.system

object CpuArch {
  @JvmStatic
  fun isArm64(): Boolean = System.getProperty("os.arch") in setOf("aarch64", "arm64")
}
