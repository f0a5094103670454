// Stand-in for the IDE host API: what the host tells when a run or debug session starts; the stand-in has no run configurations.
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironment

interface ExecutionListener {
  fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {}
}
