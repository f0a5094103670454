// Stand-in for the IDE host API: the checked error of starting a process.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
