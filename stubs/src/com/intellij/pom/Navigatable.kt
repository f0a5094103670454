// Stand-in for the IDE host API: something that can be shown to the user (a file opened in an editor).
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
}
