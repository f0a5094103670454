/*
 * Watches the folders that hold a project's kubeconfig files and reloads the Kubernetes
 * configuration when one of those files is created, modified or deleted. A startup activity calls
 * start, which waits for the provider. On each emission of its kubeconfig file state, start
 * collects paths through kubeConfigPaths, registers their parent folders with a NIO WatchService
 * and loops in runWatch on an IO thread. Events for watched files go to scheduleRefresh, which
 * merges bursts into one refresh. The global watchKubeConfig setting, read through isEnabled,
 * gates both starting a watch and acting on its events.
 */
package com.intellij.kubernetes.model

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.api.settings.KubeConfigPathProvider
import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.allApiSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.net.MalformedURLException
import java.net.URL
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance(KubeConfigWatcher::class.java)

internal var isEnabled: Boolean
    get() = KubernetesApiGlobalSettings.getInstance().watchKubeConfig
    set(value) {
        KubernetesApiGlobalSettings.getInstance().watchKubeConfig = value
    }

/**
 * Blocks until the service is closed or the coroutine is cancelled; runInterruptible turns
 * cancellation into an interrupt of the blocking take.
 */
@RequiresBackgroundThread
@Throws(ClosedWatchServiceException::class)
internal suspend fun WatchService.runWatch(
    keys: ConcurrentMap<WatchKey, Path>,
    onPath: suspend (Path) -> Unit
) {
    while (true) {
        val watchKey : WatchKey = runInterruptible { take() }
        // keys maps each registered key to its folder, because events carry only a name relative
        // to that folder.
        val key = keys[watchKey]
        if (key != null) {
            watchKey.pollEvents().forEach { event ->
                val kind = event.kind()

                @Suppress("UNCHECKED_CAST")
                val ev = event as WatchEvent<Path>

                val filename = ev.context()
                // OVERFLOW events and any other kinds are dropped.
                if ((kind == ENTRY_CREATE) || (kind == ENTRY_MODIFY) || (kind == ENTRY_DELETE)) {
                    val path = key.resolve(filename)
                    onPath(path)
                }
            }
        } else {
            LOG.warn("Watch key not found: $watchKey")
            continue
        }
        // reset re-arms the key for further events; it returns false once the folder can no longer
        // be watched, for example after it is deleted, so the key is forgotten.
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
        // Using a set merges a file named by several sources into one entry.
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

/**
 * A spec such as "file:/home/u/.kube/config" is read as a URL; a plain "/home/u/.kube/config" has
 * no protocol, so it fails as a URL and is taken as a raw path. Any other failure, including a bad
 * raw path, is logged and yields null, and the caller drops it.
 */
private fun toPath(spec: String): Path? =
    try {
        try {
            Path.of(URL(spec).toURI())
        } catch (e: MalformedURLException) {
            LOG.info("Raw path stored instead of a URL: $spec")
            Path.of(spec)
        }
    } catch (e: Exception) {
        LOG.error(e)
        null
    }

/**
 * Re-reads the contexts when a kubeconfig file the project reads changes on disk, while
 * [isEnabled]. The watched folders follow the provider's files after each refresh.
 */
@Service(Service.Level.PROJECT)
class KubeConfigWatcher(private val project: Project, private val coroutineScope: CoroutineScope) {
  /**
   * The pending delayed refresh. It is read and replaced only under synchronized(this), since
   * events arrive on the IO thread.
   */
  private var refresh: Job? = null

  fun start() {
    coroutineScope.launch {
      val provider = KubernetesApiProvider.getInstanceAsync(project)
      provider.awaitStateConfigured()
      // collectLatest cancels the running watch when a new file state arrives; use then closes its
      // service, and a new watch starts on the new path set. When disabled, nothing is watched
      // until the next emission.
      provider.kubeconfigFilesStateFlow.collectLatest { if (isEnabled) watch(provider) }
    }
  }

  private suspend fun watch(provider: KubernetesApiProvider) {
    val paths = getKubeConfigPathsForProvider(provider)
    // The path set is a snapshot taken for this watch; it changes only on the next emission.
    FileSystems.getDefault().newWatchService().use { service ->
      val keys = ConcurrentHashMap<WatchKey, Path>()
      // Files without a parent and folders that do not exist are skipped. distinct registers a
      // folder holding several kubeconfig files only once.
      paths.mapNotNull { it.parent }.distinct().filter { Files.isDirectory(it) }.forEach { dir ->
        keys[dir.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)] = dir
      }
      try {
        withContext(Dispatchers.IO) {
          // Other files in the same folders also raise events; the membership test ignores them.
          service.runWatch(keys) { path -> if (isEnabled && path in paths) scheduleRefresh(provider, path) }
        }
      }
      catch (e: ClosedWatchServiceException) {
        LOG.debug("Kubeconfig watch closed")
      }
    }
  }

  /** Several events of one save make one refresh. */
  private fun scheduleRefresh(provider: KubernetesApiProvider, path: Path) {
    synchronized(this) {
      // This debounce means three events 10 ms apart run only the third job, about 300 ms after
      // it; the earlier two are cancelled while they are still in delay.
      refresh?.cancel()
      refresh = coroutineScope.launch {
        delay(300)
        LOG.info("Kubeconfig changed: $path")
        // The virtual file is marked dirty before the provider reloads, so the reload does not
        // read stale cached content; a file not known to the VFS is skipped.
        VirtualFileManager.getInstance().findFileByNioPath(path)?.let { KubeConfig.markDirtyAndRefresh(listOf(it)) }
        provider.refreshConfiguration()
      }
    }
  }

  internal class StartupActivity : ProjectActivity {
    /**
     * start only launches a coroutine and returns, so project startup is not held up.
     */
    override suspend fun execute(project: Project) = project.service<KubeConfigWatcher>().start()
  }
}
