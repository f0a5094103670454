// Stand-in for the IDE host API: the Java face of ComponentManager.getService (Java, so the result is a platform type as in the host).
package com.intellij.openapi.components;

public abstract class ServiceLookup {
  /** The service of this container, made on first use; null when the class is not a service here. */
  public <T> T getService(Class<T> serviceClass) { return findService(serviceClass); }

  protected abstract <T> T findService(Class<T> serviceClass);
}
