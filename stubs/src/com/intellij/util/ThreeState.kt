// Stand-in for the IDE host API: yes, no or not sure.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
