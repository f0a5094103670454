// Stand-in for the IDE host API: what a run or debug session is started with.
package com.intellij.execution.runners

class ExecutionEnvironment(val executorId: String)
