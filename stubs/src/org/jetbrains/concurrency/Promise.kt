// Stand-in for the IDE host API: a value that comes later.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

class Promise<T>(private val future: CompletableFuture<T>) {
  fun onSuccess(handler: (T) -> Unit): Promise<T> = also { future.thenAccept(handler) }
}
