package com.intellij.kubernetes.api

import com.intellij.kubernetes.api.settings.KubernetesApiGlobalSettings
import com.intellij.kubernetes.api.settings.KubernetesApiProjectSettings
import com.intellij.kubernetes.api.settings.getDefaultKubectlPath
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.logs.KubernetesContextLog
import com.intellij.kubernetes.logs.pattern.matching.LogCluster
import com.intellij.kubernetes.logs.pattern.matching.OneWordLogCluster
import com.intellij.kubernetes.logs.stripAnsiCsi
import com.intellij.kubernetes.telepresence.TelepresenceModel
import com.intellij.kubernetes.telepresence.TelepresenceModelInterface
import com.intellij.kubernetes.util.KubernetesStateFlowWatcher
import com.intellij.kubernetes.util.WatchStatusChangedEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.ApiClient
import io.kubernetes.client.openapi.apis.CoreV1Api
import io.kubernetes.client.openapi.models.V1Namespace
import io.kubernetes.client.util.Yaml
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

interface KubernetesApiModelInterface : Disposable {
  val project: Project
  val apiProvider: KubernetesApiProviderInterface
  val currentContextObject: Context
  val currentContext: String get() = currentContextObject.name
  val coroutineScope: CoroutineScope
  val telepresenceModel: TelepresenceModelInterface
  val clusterStatus: StateFlow<KubernetesApiModel.ClusterStatus>
  val isConnected: Boolean get() = clusterStatus.value == KubernetesApiModel.Connected
  val isSelectedAsCurrentCluster: Boolean

  /** The namespace requests go to; with all namespaces selected, the last single one. */
  val namespace: String
  val isAllNamespaces: Boolean
  val namespaceForRequest: String? get() = if (isAllNamespaces) null else namespace
  val knownNamespaces: Collection<String>
  fun asyncKnownNamespaces(): Deferred<List<V1Namespace>>

  /** Selects [namespace], or all namespaces when it is null. */
  fun scheduleSetNamespace(namespace: String?): Job

  fun <T : KubernetesObject> getResource(entity: KubernetesEntity<T, *>): KubernetesStateFlowWatcher<T>

  /** The client of the cluster, once connected; throws when the cluster cannot be reached. */
  suspend fun apiClient(): ApiClient

  /** kubectl with [args], for this model's context and kubeconfig. */
  fun kubectlCommand(vararg args: String): List<String>

  /** Log lines read from the cluster, for finding the patterns they share. */
  val logsToProcessPatterns: SendChannel<KubernetesContextLog>

  /** The patterns found in the lines sent to [logsToProcessPatterns], most frequent first. */
  fun frequentPatterns(limit: Int = 10): List<LogCluster>

  /** The resource as YAML, fresh from the cluster, or kubectl's description of it. */
  suspend fun <T : KubernetesObject> read(resource: T, entity: KubernetesEntity<T, *>, describe: Boolean): String
}

/** Told on every change of a model's cluster status. */
interface KubernetesConnectionStatusListener {
  fun connectionStatusChanged(apiModel: KubernetesApiModel, oldStatus: KubernetesApiModel.ClusterStatus, newStatus: KubernetesApiModel.ClusterStatus)

  companion object {
    @JvmField
    val TOPIC: Topic<KubernetesConnectionStatusListener> = Topic.create("Kubernetes connection status", KubernetesConnectionStatusListener::class.java)
  }
}

/** One cluster context: reached through its own `kubectl proxy` and a client pointed at it. */
class KubernetesApiModel(
  override val apiProvider: KubernetesApiProvider,
  override val currentContextObject: Context,
) : KubernetesApiModelInterface {

  sealed interface ClusterStatus
  data object Connected : ClusterStatus
  data class NotConnected(val reason: String) : ClusterStatus

  override val project: Project get() = apiProvider.project
  override val telepresenceModel: TelepresenceModelInterface by lazy { TelepresenceModel(this) }
  /**
   * The SupervisorJob is a child of the provider's job. A failing coroutine here does not cancel
   * its siblings, while cancelling the provider's scope still cancels this model.
   */
  override val coroutineScope: CoroutineScope =
    CoroutineScope(apiProvider.coroutineScope.coroutineContext + SupervisorJob(apiProvider.coroutineScope.coroutineContext[Job]))

  /**
   * Every model starts NotConnected until its single connect() attempt finishes.
   */
  private val status = MutableStateFlow<ClusterStatus>(NotConnected(message("cluster.status.not.connected.yet")))
  override val clusterStatus: StateFlow<ClusterStatus> = status

  override val isSelectedAsCurrentCluster: Boolean
    get() = apiProvider.currentContext() == currentContextObject

  /**
   * Starts as `default`; connect() replaces it with the kubeconfig context's namespace when one is
   * set. These fields are volatile because coroutines write them while other threads read them.
   */
  @Volatile private var selectedNamespace: String = "default"
  @Volatile override var isAllNamespaces: Boolean = false
    private set
  @Volatile private var namespaces: List<String> = emptyList()
  override val namespace: String get() = selectedNamespace
  override val knownNamespaces: Collection<String> get() = namespaces

  /**
   * One watcher per entity, created on the first getResource call and reused after that;
   * scheduleSetNamespace restarts all of them.
   */
  private val watchers = ConcurrentHashMap<KubernetesEntity<*, *>, KubernetesStateFlowWatcher<*>>()
  @Volatile private var proxy: Process? = null
  @Volatile private var client: ApiClient? = null

  /**
   * Holds up to PATTERN_BUFFER lines. When the counting loop falls behind, the oldest unread lines
   * are dropped, so senders never suspend.
   */
  override val logsToProcessPatterns = Channel<KubernetesContextLog>(PATTERN_BUFFER, BufferOverflow.DROP_OLDEST)
  private val wordCounts = ConcurrentHashMap<String, Int>()

  /**
   * Declared after the fields connect() uses, so they are already set when the launched coroutine
   * runs.
   */
  private val connection: Job = coroutineScope.launch { connect() }

  init {
    // The patterns offered are the words the lines use most.
    coroutineScope.launch {
      for (log in logsToProcessPatterns) {
        // Example: `Error: Connection refused` adds one each to `error`, `connection` and
        // `refused`. ANSI escapes are stripped first, and runs of fewer than three letters are
        // ignored.
        WORD.findAll(log.message.stripAnsiCsi()).forEach { wordCounts.merge(it.value.lowercase(), 1, Int::plus) }
      }
    }
  }

  /**
   * Sorts a fresh snapshot of the counts on every call; equal counts come out in the map's
   * iteration order, and each pattern is a single word.
   */
  override fun frequentPatterns(limit: Int): List<LogCluster> =
    wordCounts.entries.sortedByDescending { it.value }.take(limit).map { OneWordLogCluster(it.key) }

  override suspend fun apiClient(): ApiClient {
    // Suspends until the connection attempt ends. A null client after that means the attempt
    // failed, and its stored reason becomes the exception message.
    connection.join()
    return client ?: throw IllegalStateException((status.value as? NotConnected)?.reason ?: message("cluster.status.not.connected.yet"))
  }

  /**
   * Listeners hear only real changes; setting an equal status, such as NotConnected with the same
   * reason, publishes nothing. Listeners run synchronously on the caller's thread.
   */
  private fun setStatus(newStatus: ClusterStatus) {
    val old = status.value
    status.value = newStatus
    if (old != newStatus) {
      ApplicationManager.getApplication().messageBus.syncPublisher(KubernetesConnectionStatusListener.TOPIC)
        .connectionStatusChanged(this, old, newStatus)
    }
  }

  private suspend fun connect() {
    try {
      val kubeConfig = withContext(Dispatchers.IO) { readKubeConfig() }
      kubeConfig.namespace?.let { selectedNamespace = it }
      val kubectl = KubernetesApiGlobalSettings.getInstance().kubectlPathString ?: getDefaultKubectlPath()
      val command = proxyCommandLine(kubectl, currentContextObject, kubeConfigPath(), kubeConfig.server,
                                     KubernetesApiProjectSettings.getInstance(project).autoDetectServerPath)
      LOG.info("Connecting ${currentContextObject.name}: ${command.joinToString(" ")}")
      // stderr is merged into stdout so that kubectl's error text reaches readProxyPort and
      // becomes the failure reason.
      val process = withContext(Dispatchers.IO) { ProcessBuilder(command).redirectErrorStream(true).start() }
      // Stored before the port is read, so the catch block below and dispose() can still kill the
      // process if a later step fails.
      proxy = process
      // A blocking read wrapped in runInterruptible, so cancelling the coroutine interrupts the
      // waiting thread.
      val port = runInterruptible(Dispatchers.IO) { readProxyPort(process) }
      val apiClient = ApiClient().setBasePath("http://127.0.0.1:$port")
      // A read timeout of 0 means none at all, so responses that stay open a long time are not cut
      // off by the HTTP client.
      apiClient.setHttpClient(apiClient.httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).build())
      // A one-item namespace list proves the proxy forwards requests before the model claims to be
      // connected.
      runInterruptible(Dispatchers.IO) { CoreV1Api(apiClient).listNamespace().limit(1).execute() }
      // The client is published only after the probe succeeds, so apiClient() never returns one
      // that has not answered.
      client = apiClient
      setStatus(Connected)
    }
    catch (e: Exception) {
      // Cancellation is rethrown so that a disposed model does not report NotConnected.
      if (e is kotlinx.coroutines.CancellationException) throw e
      LOG.info("Cannot connect to ${currentContextObject.name}", e)
      proxy?.destroy()
      setStatus(NotConnected(e.message ?: e.javaClass.simpleName))
    }
  }

  /**
   * Example: kubectlCommand("get", "pods") for context `dev` gives [kubectl, get, pods, --context,
   * dev, --kubeconfig, <path>].
   */
  override fun kubectlCommand(vararg args: String): List<String> =
    listOf(KubernetesApiGlobalSettings.getInstance().kubectlPathString ?: getDefaultKubectlPath(), *args,
           "--context", currentContextObject.name, "--kubeconfig", kubeConfigPath())

  /**
   * When the file cannot be found in the VFS, the URL is turned into a path directly; this
   * requires a `file:` URI.
   */
  private fun kubeConfigPath(): String =
    currentContextObject.kubeConfigFile?.toNioPath()?.toString() ?: Paths.get(URI(currentContextObject.kubeConfigUrl)).toString()

  private fun readKubeConfig(): io.kubernetes.client.util.KubeConfig {
    val file = currentContextObject.kubeConfigFile ?: throw IllegalStateException(message("kubeconfig.error.missing.file", currentContextObject.kubeConfigUrl))
    val config = file.contentsToByteArray().inputStream().reader().use { io.kubernetes.client.util.KubeConfig.loadKubeConfig(it) }
    // setContext returns false when the file has no context of that name.
    check(config.setContext(currentContextObject.name)) { message("kubeconfig.error.no.context", currentContextObject.name) }
    return config
  }

  /** Reads kubectl's output until it names the port it serves on. */
  private fun readProxyPort(process: Process): Int {
    val reader = process.inputStream.bufferedReader()
    val seen = StringBuilder()
    while (true) {
      // End of output before the banner means kubectl has exited. Its collected output becomes the
      // error, or a generic message when it printed nothing.
      val line = reader.readLine() ?: throw IllegalStateException(seen.toString().trim().ifEmpty { message("cluster.proxy.exited") })
      PROXY_STARTED.find(line)?.let { return it.groupValues[1].toInt() }
      seen.appendLine(line)
    }
  }

  /**
   * The namespace cache behind knownNamespaces is refreshed as a side effect. A failure is held in
   * the Deferred and thrown to whoever awaits it.
   */
  override fun asyncKnownNamespaces(): Deferred<List<V1Namespace>> = coroutineScope.async {
    val client = apiClient()
    val items = runInterruptible(Dispatchers.IO) { CoreV1Api(client).listNamespace().execute().items }
    namespaces = items.mapNotNull { it.metadata?.name }
    items
  }

  /**
   * The fields change only when the returned Job runs, not on return. Null keeps
   * selectedNamespace, so namespace still reports the last single choice.
   */
  override fun scheduleSetNamespace(namespace: String?): Job = coroutineScope.launch {
    if (namespace == null) isAllNamespaces = true
    else {
      selectedNamespace = namespace
      isAllNamespaces = false
    }
    watchers.values.forEach { it.scheduleRestartWatching() }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : KubernetesObject> getResource(entity: KubernetesEntity<T, *>): KubernetesStateFlowWatcher<T> =
    watchers.computeIfAbsent(entity) { KubernetesStateFlowWatcher(this, entity) } as KubernetesStateFlowWatcher<T>

  /**
   * Up to 256 events can wait beyond what collectors have taken before emitters must suspend.
   */
  internal val watchStatusEvents = MutableSharedFlow<WatchStatusChangedEvent>(extraBufferCapacity = 256)

  /** What all watchers of this model report about their watches. */
  fun getWatchingUpdatesFlow(): Flow<WatchStatusChangedEvent> = watchStatusEvents

  override suspend fun <T : KubernetesObject> read(resource: T, entity: KubernetesEntity<T, *>, describe: Boolean): String {
    val metadata = resource.metadata
    if (describe) {
      val command = kubectlCommand("describe", entity.kind.lowercase(), metadata.name, "-n", metadata.namespace)
      return withContext(Dispatchers.IO) {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Returns everything kubectl printed, including error text, because stderr is merged in.
        process.inputStream.bufferedReader().readText()
      }
    }
    val client = apiClient()
    val fresh = runInterruptible(Dispatchers.IO) { entity.read(client, metadata.namespace, metadata.name) }
    // Cleared so that the YAML shown does not include the server's field-ownership bookkeeping.
    fresh.metadata.managedFields = null
    return Yaml.dump(fresh)
  }

  override fun dispose() {
    // Cancels the connection attempt, the word-counting loop and any other work in this scope,
    // then kills the proxy process.
    coroutineScope.cancel()
    proxy?.destroy()
  }

  override fun toString(): String = "KubernetesApiModel(${currentContextObject.name})"

  companion object {
    private val LOG = logger<KubernetesApiModel>()
    private val PROXY_STARTED = Regex("""Starting to serve on [^:\s]+:(\d+)""")
    private val WORD = Regex("[A-Za-z]{3,}")
    private const val PATTERN_BUFFER = 1000

    /** `kubectl proxy` for [context]: the user's extra arguments, and `--append-server-path` for a server URL with a path. */
    fun proxyCommandLine(kubectl: String, context: Context, kubeConfigPath: String, server: String?, autoDetectServerPath: Boolean): List<String> {
      // `--port=0` lets kubectl pick a free port, which readProxyPort then takes from its banner.
      val command = mutableListOf(kubectl, "proxy", "--port=0", "--context", context.name, "--kubeconfig", kubeConfigPath)
      command += KubernetesApiGlobalSettings.getInstance().proxyParametersFor(context.name)
      val serverPath = server?.let { runCatching { URI(it).path }.getOrNull() }
      if (autoDetectServerPath && !serverPath.isNullOrEmpty() && serverPath != "/") command += "--append-server-path"
      return command
    }
  }
}
