// Stand-in for the IDE host API: marks what is meant for tests only; the old copy that comes with kotlin-stdlib cannot mark classes.
package org.jetbrains.annotations

@Retention(AnnotationRetention.BINARY)
annotation class TestOnly
