/*
 * A sealed set of reasons a kubectl debug run can fail: an exception before execution, an exit
 * code with collected error text during execution, or an internal error.
 */
package com.intellij.kubernetes.debug

import com.intellij.execution.ExecutionException

sealed interface KubectlDebugCommandExecutionProblem {

  data class ProblemBeforeExecution(val exception: ExecutionException) : KubectlDebugCommandExecutionProblem
  data class ProblemDuringExecution(val exitCode: Int, val collectedErrorsText: String) : KubectlDebugCommandExecutionProblem
  data object InternalError : KubectlDebugCommandExecutionProblem
}
