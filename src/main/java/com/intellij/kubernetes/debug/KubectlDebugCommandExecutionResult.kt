package com.intellij.kubernetes.debug

/**
 * A class to represent result of the `kubectl debug` command execution.
 * Has two states: either success for successful execution or failure for an unsuccessful.
 * In the latter case there must be details for the failure - a problem of one of the actual [KubectlDebugCommandExecutionProblem] subtypes.
 *
 * @see KubectlDebugCommandExecutionProblem
 */
class KubectlDebugCommandExecutionResult private constructor(private val _problem: KubectlDebugCommandExecutionProblem?) {

  val isSuccess: Boolean get() = _problem == null

  /**
   * Read only after checking isSuccess is false; on a successful result this throws a
   * NullPointerException.
   */
  val problem: KubectlDebugCommandExecutionProblem
    get() {
      return _problem!!
    }

  companion object {
    /**
     * A null problem is what marks success, so failure always carries a non-null problem.
     */
    fun success(): KubectlDebugCommandExecutionResult = KubectlDebugCommandExecutionResult(null)

    fun failure(problem: KubectlDebugCommandExecutionProblem) = KubectlDebugCommandExecutionResult(problem)
  }
}
