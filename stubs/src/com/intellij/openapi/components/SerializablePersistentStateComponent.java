// Stand-in for the IDE host API: a persistent component over one immutable state value, saved on each change.
package com.intellij.openapi.components;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

public abstract class SerializablePersistentStateComponent<T> implements PersistentStateComponent<T> {
  private final AtomicReference<T> current;
  // Lets the container write the file after each change.
  Runnable onChange;

  protected SerializablePersistentStateComponent(T initial) { current = new AtomicReference<>(initial); }

  @Override
  public final T getState() { return current.get(); }

  public final void setState(T state) {
    current.set(state);
    changed();
  }

  @Override
  public void loadState(T state) { current.set(state); }

  protected final T updateState(UnaryOperator<T> updateFunction) {
    T result = current.updateAndGet(updateFunction);
    changed();
    return result;
  }

  private void changed() {
    if (onChange != null) onChange.run();
  }
}
