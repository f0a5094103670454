// Stand-in for the IDE host API: a write action run on the EDT from a coroutine.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes no write lock, unlike the host's edtWriteAction.
 */
suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
