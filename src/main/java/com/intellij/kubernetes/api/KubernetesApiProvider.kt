/*
 * Keeps one KubernetesApiModel for each configured context in a project. refreshConfiguration runs
 * once at startup and on demand, one call at a time under a mutex. It reads the kubeconfig files,
 * resolves the current context from the project settings, and creates or disposes models to match
 * the configured contexts. Only then does it publish the new KubeconfigState. Model additions,
 * removals and current-context changes go out through shared flows. The models map is guarded by
 * its own monitor, so readers on any thread get copies.
 */
package com.intellij.kubernetes.api

import com.intellij.kubernetes.api.settings.KubeConfigPathProvider
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.model.getKubeConfigPathsForProvider
import com.intellij.kubernetes.splitApi.ApiModelsChangeType
import com.intellij.kubernetes.splitApi.ApiModelsChangedEvent
import com.intellij.kubernetes.splitApi.KubernetesClientContextState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

interface KubernetesApiProviderInterface : Disposable {
  val project: Project
  val coroutineScope: CoroutineScope

  /** The contexts the user works with; each has a model. */
  val configuredContexts: List<Context>
  val apiModels: Collection<KubernetesApiModelInterface>
  val apiModelAdded: Flow<KubernetesApiModelInterface>
  val apiModelRemoved: Flow<KubernetesApiModelInterface>
  val contextChanged: Flow<ApiModelsChangedEvent>
  val kubeconfigFilesState: KubeconfigState
  val kubeconfigFilesStateFlow: StateFlow<KubeconfigState>

  /** Re-reads the kubeconfig files and creates or drops models to match. */
  suspend fun refreshConfiguration()

  /** Makes [context] the project's current cluster, or clears it. */
  fun setContextToSettings(settings: KubernetesProjectSettings, context: Context?)
  fun getProviderState(): Flow<KubernetesClientContextState>
  fun isRefreshingFlow(): Flow<Boolean>
  fun getKubeConfigFilesUrls(): List<String>

  /** Waits for the first read of the kubeconfig files. */
  suspend fun awaitStateConfigured()
  fun findModel(context: Context): KubernetesApiModelInterface?
  fun findModelForEditor(): KubernetesApiModelInterface?

  /** The contexts found in the kubeconfig files; [NOT_INITIALISED] until they are first read. */
  data class KubeconfigState(val availableContexts: List<Context>, val errorMessage: String?, val isInitialised: Boolean = true) {
    companion object {
      @JvmField
      val NOT_INITIALISED = KubeconfigState(emptyList(), null, false)
    }
  }
}

@Service(Service.Level.PROJECT)
class KubernetesApiProvider(override val project: Project, override val coroutineScope: CoroutineScope) : KubernetesApiProviderInterface {
  /**
   * Guarded by synchronized(models) everywhere; refreshLock alone does not protect it, since
   * readers never take the mutex.
   */
  private val models = LinkedHashMap<Context, KubernetesApiModel>()
  /**
   * Serialises refreshes so two calls never sync the models against each other.
   */
  private val refreshLock = Mutex()
  private val state = MutableStateFlow(KubernetesApiProviderInterface.KubeconfigState.NOT_INITIALISED)
  private val refreshing = MutableStateFlow(false)
  private val current = MutableStateFlow<Context?>(null)
  /**
   * Emitted with tryEmit, which never suspends; once the 64 slots are full behind a slow
   * collector, further events are dropped.
   */
  private val added = MutableSharedFlow<KubernetesApiModelInterface>(extraBufferCapacity = 64)
  private val removed = MutableSharedFlow<KubernetesApiModelInterface>(extraBufferCapacity = 64)
  private val changed = MutableSharedFlow<ApiModelsChangedEvent>(extraBufferCapacity = 64)

  override val apiModelAdded: Flow<KubernetesApiModelInterface> = added
  override val apiModelRemoved: Flow<KubernetesApiModelInterface> = removed
  override val contextChanged: Flow<ApiModelsChangedEvent> = changed
  override val kubeconfigFilesStateFlow: StateFlow<KubernetesApiProviderInterface.KubeconfigState> = state
  override val kubeconfigFilesState get() = state.value

  /**
   * Both getters return copies taken under the lock, so callers can iterate while a refresh
   * changes the map.
   */
  override val apiModels: Collection<KubernetesApiModelInterface> get() = synchronized(models) { models.values.toList() }
  override val configuredContexts: List<Context> get() = synchronized(models) { models.keys.toList() }

  init {
    coroutineScope.launch { refreshConfiguration() }
  }

  internal fun currentContext(): Context? = current.value

  override suspend fun refreshConfiguration() = refreshLock.withLock {
    refreshing.value = true
    try {
      val files = withContext(Dispatchers.IO) {
        // Paths with no file in the VFS are skipped silently, so a missing kubeconfig yields no
        // contexts and no error.
        getKubeConfigPathsForProvider(this@KubernetesApiProvider).mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }
      }
      val (configuration, errors) = readConfiguration(files)
      val available = configuration.contexts.values.toList()
      // Re-resolved on every refresh by both name and file URL; a saved context that is no longer
      // in the files becomes null, and no CHANGED event is emitted for it.
      current.value = KubernetesProjectSettings.getInstance(project).state.let { s ->
        available.firstOrNull { it.name == s.name && it.kubeConfigUrl == s.kubeConfigUrl }
      }
      syncModels(configured(available))
      // Published last, so whoever waits for the state finds the models too.
      state.value = KubernetesApiProviderInterface.KubeconfigState(available, errors.firstOrNull()?.message)
    }
    finally {
      // Reset even when reading throws, so isRefreshingFlow never stays true.
      refreshing.value = false
    }
  }

  /** Contexts of the default files unless removed, and the ones the user added. */
  private fun configured(available: List<Context>): List<Context> {
    val settings = KubernetesApiProjectSettings.getInstance(project).state
    val defaultUrls = KubeConfigPathProvider.defaultPaths.map { KubeConfigPathProvider.toUrl(it) }.toSet()
    return available.filter { context ->
      val key = contextKey(context)
      // Example: a context from a default file is kept unless its key is in removedContexts. One
      // from another file is kept only when its key is in addedContexts, and addedContexts wins
      // over removedContexts.
      key in settings.addedContexts || context.kubeConfigUrl in defaultUrls && key !in settings.removedContexts
    }
  }

  private fun syncModels(contexts: List<Context>) {
    val (gone, new) = synchronized(models) {
      // The `!!` holds because each key is taken from the map while the same lock is held.
      val gone = models.keys.filter { it !in contexts }.map { models.remove(it)!! }
      // Constructing a model launches its connection at once, still inside the lock.
      val new = contexts.filter { it !in models }.map { context -> KubernetesApiModel(this, context).also { models[context] = it } }
      gone to new
    }
    // Disposal and events run after the lock is released, so listeners and dispose code do not run
    // while it is held.
    for (model in gone) {
      Disposer.dispose(model)
      removed.tryEmit(model)
      changed.tryEmit(ApiModelsChangedEvent(ApiModelsChangeType.REMOVED, model.currentContextObject, model))
    }
    for (model in new) {
      // Registered under the provider, so disposing the provider also disposes every model still
      // present.
      Disposer.register(this, model)
      added.tryEmit(model)
      changed.tryEmit(ApiModelsChangedEvent(ApiModelsChangeType.ADDED, model.currentContextObject, model))
    }
  }

  /**
   * The settings are written first. Then CHANGED goes out for the old and the new context, once if
   * they are equal, and the model may be null for a context without one.
   */
  override fun setContextToSettings(settings: KubernetesProjectSettings, context: Context?) {
    settings.state.name = context?.name
    settings.state.kubeConfigUrl = context?.kubeConfigUrl
    val previous = current.value
    current.value = context
    listOfNotNull(previous, context).distinct().forEach {
      changed.tryEmit(ApiModelsChangedEvent(ApiModelsChangeType.CHANGED, it, findModel(it)))
    }
  }

  override fun getProviderState(): Flow<KubernetesClientContextState> =
    combine(state, current) { s, c -> KubernetesClientContextState(configuredContexts, c, s.errorMessage) }

  override fun isRefreshingFlow(): Flow<Boolean> = refreshing

  override fun getKubeConfigFilesUrls(): List<String> = getKubeConfigPathsForProvider(this).map { KubeConfigPathProvider.toUrl(it) }

  override suspend fun awaitStateConfigured() {
    // Returns at once after the first refresh has published; before that it suspends.
    state.first { it.isInitialised }
  }

  override fun findModel(context: Context): KubernetesApiModelInterface? = synchronized(models) { models[context] }

  /**
   * Null when no current context is set or it has no model, for example when it is not among the
   * configured contexts.
   */
  override fun findModelForEditor(): KubernetesApiModelInterface? = current.value?.let { findModel(it) }

  /**
   * Nothing to release here; models go through their Disposer registration.
   */
  override fun dispose() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): KubernetesApiProviderInterface = project.service<KubernetesApiProvider>()

    suspend fun getInstanceAsync(project: Project): KubernetesApiProvider = project.serviceAsync<KubernetesApiProvider>()
  }
}
