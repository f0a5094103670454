// Stand-in for the IDE host API: a semantic version major.minor.patch, ordered by its numbers.
package com.intellij.util.text

data class SemVer(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
  override fun compareTo(other: SemVer): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })

  override fun toString(): String = "$major.$minor.$patch"

  companion object {
    /** The version in [text] (`1.2.3`); null for anything else. */
    @JvmStatic
    fun parseFromText(text: String?): SemVer? {
      // A pre-release suffix such as 1.2.3-beta gives null here, unlike IntelliJ.
      val (major, minor, patch) = Regex("""(\d+)\.(\d+)\.(\d+)""").matchEntire(text?.trim() ?: return null)?.destructured ?: return null
      return SemVer(major.toInt(), minor.toInt(), patch.toInt())
    }
  }
}
