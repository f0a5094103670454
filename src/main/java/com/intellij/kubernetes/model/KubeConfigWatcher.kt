package com.intellij.kubernetes.model

import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.api.settings.KubeConfigPathProvider
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.allApiSettings
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.net.MalformedURLException
import java.net.URL
import java.nio.file.ClosedWatchServiceException
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.runInterruptible

private val LOG = Logger.getInstance(KubeConfigWatcher::class.java)

internal var isEnabled: Boolean
    get() = KubernetesApiGlobalSettings.getInstance().watchKubeConfig
    set(value) {
        KubernetesApiGlobalSettings.getInstance().watchKubeConfig = value
    }

@RequiresBackgroundThread
@Throws(ClosedWatchServiceException::class)
internal suspend fun WatchService.runWatch(
    keys: ConcurrentMap<WatchKey, Path>,
    onPath: suspend (Path) -> Unit
) {
    // Loops until the service is closed; take() then throws ClosedWatchServiceException, which is
    // the only way out.
    while (true) {
        // runInterruptible lets coroutine cancellation interrupt the blocking take().
        val watchKey : WatchKey = runInterruptible { take() }
        val key = keys[watchKey]
        if (key != null) {
            watchKey.pollEvents().forEach { event ->
                val kind = event.kind()

                @Suppress("UNCHECKED_CAST")
                val ev = event as WatchEvent<Path>

                val filename = ev.context()
                if ((kind == ENTRY_CREATE) || (kind == ENTRY_MODIFY) || (kind == ENTRY_DELETE)) {
                    // Event context is relative to the watched directory, so it is resolved
                    // against the registered path.
                    val path = key.resolve(filename)
                    onPath(path)
                }
            }
        } else {
            // An unknown key is skipped without reset(), so it stops delivering events.
            LOG.warn("Watch key not found: $watchKey")
            continue
        }
        // reset() must follow event handling or the key never reports again; false means the
        // directory is gone, so its mapping is dropped.
        val valid = watchKey.reset()
        if (!valid) {
            keys.remove(watchKey)
        }
    }

}

fun getKubeConfigPathsForProvider(provider: KubernetesApiProviderInterface): Set<Path> {
    return provider.kubeConfigPaths
}

@Deprecated("Use getKubeConfigPathsForProvider instead")
val KubernetesApiProviderInterface.kubeConfigPaths : Set<Path>
    get() {
        // A set, so a path named by several sources is kept once.
        val results = mutableSetOf<Path>()

        results.addAll(KubeConfigPathProvider.service.defaultPaths)

        allApiSettings(project)
            .asSequence()
            .map { it.state }
            .flatMap { it.configPaths }
            .mapNotNull { pathStr -> toPath(pathStr) }
            .forEach{ p -> results.add(p) }

        // also add the kubeconfigpaths of each contexts
        configuredContexts
            .asSequence()
            .map { ctx -> ctx.kubeConfigUrl }
            .mapNotNull{ url -> toPath(url) }
            .forEach{ p -> results.add(p) }

        return results
    }

private fun toPath(spec: String): Path? =
    try {
        try {
            // Specs may be file URLs or plain paths; URL parsing is tried first.
            Path.of(URL(spec).toURI())
        } catch (e: MalformedURLException) {
            LOG.info("Raw path stored instead of a URL: $spec")
            Path.of(spec)
        }
    } catch ( e: InvalidPathException) {
        LOG.error(e)
        null
    }
