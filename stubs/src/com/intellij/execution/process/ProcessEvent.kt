// Stand-in for the IDE host API: an event of a running process, here a line of its output.
package com.intellij.execution.process

open class ProcessEvent(val text: String, val exitCode: Int = 0)
