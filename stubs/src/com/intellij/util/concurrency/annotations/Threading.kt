// Stand-in for the IDE host API: marks of the thread a function expects (markers only, nothing is checked).
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
annotation class RequiresBackgroundThread

@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt

@Retention(AnnotationRetention.BINARY)
annotation class RequiresWriteLock
