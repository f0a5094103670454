// Stand-in for the IDE host API: a component whose state the container loads and saves.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void noStateLoaded() {}
}
