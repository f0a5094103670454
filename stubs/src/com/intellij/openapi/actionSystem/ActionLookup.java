// Stand-in for the IDE host API: the Java face of ActionManager.getAction (Java, so the result is a platform type as in the host).
package com.intellij.openapi.actionSystem;

public abstract class ActionLookup {
  /** The action or group registered under [id]; null when there is none. */
  public AnAction getAction(String id) { return findAction(id); }

  protected abstract AnAction findAction(String id);
}
