// Stand-in for a Kubernetes API server: serves the manifests and pod logs of a folder to kubectl and the Java client.
package cluster

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.yaml.snakeyaml.Yaml
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

private typealias Obj = MutableMap<String, Any?>

/** One served resource type; every group is served at version v1. */
private class Res(val kind: String, val group: String, val plural: String, val namespaced: Boolean, vararg val shortNames: String) {
  val groupVersion get() = if (group.isEmpty()) "v1" else "$group/v1"
  val qualified get() = if (group.isEmpty()) plural else "$plural.$group"
}

/**
 * Only these twelve kinds are served. A manifest of any other kind is skipped by add with a
 * message on stderr, while a real API server also serves many more built-in kinds and custom
 * resources.
 */
private val RESOURCES = listOf(
  Res("Namespace", "", "namespaces", false, "ns"),
  Res("Pod", "", "pods", true, "po"),
  Res("Event", "", "events", true, "ev"),
  Res("Secret", "", "secrets", true),
  Res("Service", "", "services", true, "svc"),
  Res("ConfigMap", "", "configmaps", true, "cm"),
  Res("Deployment", "apps", "deployments", true, "deploy"),
  Res("ReplicaSet", "apps", "replicasets", true, "rs"),
  Res("DaemonSet", "apps", "daemonsets", true, "ds"),
  Res("StatefulSet", "apps", "statefulsets", true, "sts"),
  Res("Job", "batch", "jobs", true),
  Res("CronJob", "batch", "cronjobs", true, "cj"),
)
private val GROUPS = listOf("apps", "batch")
private const val PORT_FORWARD_REFUSED = "port forwarding is not supported by this test server"

private class Change(val rv: Long, val type: String, val res: Res, val obj: Obj)
private class HttpError(val code: Int, val reason: String, message: String) : Exception(message)

@Suppress("UNCHECKED_CAST")
private fun Any?.child(key: String): Obj? = (this as? Map<String, Any?>)?.get(key) as? Obj
@Suppress("UNCHECKED_CAST")
private fun Any?.items(key: String): List<Obj> = ((this as? Map<String, Any?>)?.get(key) as? List<*>)?.filterIsInstance<Map<*, *>>() as? List<Obj> ?: emptyList()
@Suppress("UNCHECKED_CAST")
private fun Obj.sub(key: String): Obj = getOrPut(key) { LinkedHashMap<String, Any?>() } as Obj
private val Obj.meta: Obj get() = sub("metadata")
private fun stableUid(kind: String, ns: String?, name: String) = UUID.nameUUIDFromBytes("$kind/${ns ?: ""}/$name".toByteArray()).toString()

private fun parseTime(s: String): Instant? = try { OffsetDateTime.parse(s).toInstant() } catch (e: Exception) { null }
private val SECONDS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
/** Go's RFC3339Nano: fraction without trailing zeros, in UTC. */
private fun rfc3339Nano(t: Instant) = SECONDS_FORMAT.format(t) + (if (t.nano == 0) "" else "." + "%09d".format(t.nano).trimEnd('0')) + "Z"

class ApiServer(private val dir: Path, private val contextName: String = "stand-in") {
  private val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create()
  private val lock = Any()
  private val objects = RESOURCES.associateWith { LinkedHashMap<String, Obj>() } // "ns/name" -> object
  private val history = ArrayList<Change>()
  private val watchers = CopyOnWriteArrayList<BlockingQueue<Change>>()
  private var resourceVersion = 0L
  private val started = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
  private var server: HttpServer? = null
  private var pool: ExecutorService? = null
  @Volatile private var running = false

  val port: Int get() = checkNotNull(server) { "API server stand-in is not started" }.address.port
  val kubeconfig: Path = dir.resolve("kubeconfig")

  fun start(): ApiServer {
    load()
    val executor = Executors.newCachedThreadPool { r -> Thread(r, "api-server-stand-in").apply { isDaemon = true } }
    val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    http.executor = executor
    http.createContext("/") { ex ->
      try {
        handle(ex)
      } catch (e: HttpError) {
        status(ex, e.code, e.reason, e.message!!)
      } catch (e: IOException) {
        // the client went away
      } catch (e: Exception) {
        e.printStackTrace()
        runCatching { status(ex, 500, "InternalError", e.toString()) }
      } finally {
        ex.close()
      }
    }
    running = true
    http.start()
    server = http
    pool = executor
    writeKubeconfig()
    return this
  }

  fun stop() {
    running = false
    server?.stop(0)
    pool?.shutdownNow()
  }

  // ---- data ----

  private fun load() {
    val files = Files.list(dir).use { s -> s.filter { it.toString().endsWith(".yaml") || it.toString().endsWith(".yml") }.sorted().toList() }
    synchronized(lock) {
      for (file in files) {
        Files.newBufferedReader(file).use { reader ->
          for (doc in Yaml().loadAll(reader)) {
            @Suppress("UNCHECKED_CAST") val o = normalize(doc) as? Obj ?: continue
            val kind = o["kind"] as? String ?: continue
            if (kind.endsWith("List")) o.items("items").forEach { add(it, file) } else add(o, file)
          }
        }
      }
      val namespaces = objects.values.flatMap { it.values }.mapNotNull { it.meta["namespace"] as? String } + "default"
      for (ns in namespaces.distinct()) {
        if (find(RESOURCES[0], null, ns) == null) add(linkedMapOf("apiVersion" to "v1", "kind" to "Namespace", "metadata" to linkedMapOf<String, Any?>("name" to ns)), null)
      }
    }
  }

  /** Plain maps, lists and strings as gson writes them (snakeyaml makes Dates of timestamps). */
  private fun normalize(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k.toString() to normalize(x) }
    is List<*> -> v.mapTo(ArrayList()) { normalize(it) }
    is Date -> v.toInstant().toString()
    else -> v
  }

  private fun add(o: Obj, file: Path?) {
    val kind = o["kind"] as? String
    val res = RESOURCES.find { it.kind == kind && o["apiVersion"].let { v -> v == null || v == it.groupVersion } }
    val meta = o.meta
    val name = meta["name"] as? String
    if (res == null || name == null) return System.err.println("api server stand-in: skipped ${o["apiVersion"]} $kind $name in $file")
    if (res.namespaced) meta.putIfAbsent("namespace", "default") else meta.remove("namespace")
    val ns = meta["namespace"] as String?
    o.putIfAbsent("apiVersion", res.groupVersion)
    meta.putIfAbsent("uid", stableUid(kind!!, ns, name))
    meta.putIfAbsent("creationTimestamp", started)
    meta["resourceVersion"] = (++resourceVersion).toString()
    if (kind == "Namespace") o.sub("status").putIfAbsent("phase", "Active")
    if (kind == "Event") o.child("involvedObject")?.let { inv ->
      inv.putIfAbsent("namespace", ns)
      val invKind = inv["kind"] as? String
      val invName = inv["name"] as? String
      if (invKind != null && invName != null) inv.putIfAbsent("uid", stableUid(invKind, inv["namespace"] as String?, invName))
    }
    objects.getValue(res)["${ns ?: ""}/$name"] = o
  }

  private fun find(res: Res, ns: String?, name: String): Obj? = objects.getValue(res)["${ns ?: ""}/$name"]
  /** The objects of [res] in the API server's order: by namespace, then name. */
  private fun all(res: Res): List<Obj> = objects.getValue(res).entries.sortedBy { it.key }.map { it.value }

  @Suppress("UNCHECKED_CAST")
  private fun deepCopy(o: Any?): Obj = gson.fromJson(gson.toJson(o), LinkedHashMap::class.java) as Obj

  /** Call under [lock] after changing [o]: bumps its resourceVersion and tells the watchers. */
  private fun changed(res: Res, o: Obj, type: String = "MODIFIED") {
    o.meta["resourceVersion"] = (++resourceVersion).toString()
    val change = Change(resourceVersion, type, res, deepCopy(o))
    history += change
    watchers.forEach { it.offer(change) }
  }

  // ---- http ----

  private fun handle(ex: HttpExchange) {
    val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
    val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
      val i = it.indexOf('=').let { i -> if (i < 0) it.length else i }
      decode(it.substring(0, i)) to decode(it.substring(minOf(i + 1, it.length)))
    }
    val seg = path.removePrefix("/").split('/')
    val (group, rest) = when {
      seg[0] == "api" && seg.size >= 2 && seg[1] == "v1" -> "" to seg.drop(2)
      seg[0] == "apis" && seg.size >= 3 && seg[1] in GROUPS && seg[2] == "v1" -> seg[1] to seg.drop(3)
      else -> return root(ex, path)
    }
    if (rest.size == 5 && group == "" && rest[0] == "namespaces" && rest[2] == "pods") return podSubresource(ex, rest[1], rest[3], rest[4], query)
    // Apart from the pod subresources above, every method but GET is answered with 405. Nothing
    // can be created, changed or deleted here, unlike on a real API server.
    if (ex.requestMethod != "GET") throw methodNotAllowed()
    if (rest.isEmpty()) return json(ex, 200, resourceList(group))
    val scoped = rest[0] == "namespaces" && rest.size >= 3
    val ns = if (scoped) rest[1] else null
    val tail = if (scoped) rest.drop(2) else rest
    val res = RESOURCES.find { it.group == group && it.plural == tail[0] && (it.namespaced || !scoped) } ?: throw notFound(path)
    when {
      tail.size == 1 && (query["watch"] == "true" || query["watch"] == "1") -> watch(ex, res, ns, query)
      tail.size == 1 -> list(ex, res, ns, query)
      tail.size == 2 && (scoped || !res.namespaced) -> {
        val body = synchronized(lock) { find(res, ns, tail[1])?.let { gson.toJson(it) } } ?: throw notFound(res, tail[1])
        send(ex, 200, body)
      }
      else -> throw notFound(path)
    }
  }

  private fun root(ex: HttpExchange, path: String) {
    if (ex.requestMethod != "GET") throw methodNotAllowed()
    // The version answer is fixed at v1.30.0, with buildDate taken from this server's start time.
    when (path) {
      "/version" -> json(ex, 200, mapOf("major" to "1", "minor" to "30", "gitVersion" to "v1.30.0", "gitCommit" to "stand-in",
        "gitTreeState" to "clean", "buildDate" to started, "goVersion" to "go1.22.0", "compiler" to "gc", "platform" to "linux/amd64"))
      "/healthz", "/readyz", "/livez" -> send(ex, 200, "ok", "text/plain; charset=utf-8")
      "/api" -> json(ex, 200, mapOf("kind" to "APIVersions", "versions" to listOf("v1"),
        "serverAddressByClientCIDRs" to listOf(mapOf("clientCIDR" to "0.0.0.0/0", "serverAddress" to "127.0.0.1:$port"))))
      "/apis" -> json(ex, 200, mapOf("kind" to "APIGroupList", "apiVersion" to "v1", "groups" to GROUPS.map(::apiGroup)))
      else -> {
        val group = GROUPS.find { path == "/apis/$it" } ?: throw notFound(path)
        json(ex, 200, apiGroup(group) + mapOf("kind" to "APIGroup", "apiVersion" to "v1"))
      }
    }
  }

  private fun apiGroup(group: String): Map<String, Any?> {
    val version = mapOf("groupVersion" to "$group/v1", "version" to "v1")
    return mapOf("name" to group, "versions" to listOf(version), "preferredVersion" to version)
  }

  private fun resourceList(group: String): Map<String, Any?> {
    fun entry(name: String, singular: String, namespaced: Boolean, kind: String, verbs: List<String>, shortNames: List<String> = emptyList()) =
      mapOf("name" to name, "singularName" to singular, "namespaced" to namespaced, "kind" to kind, "verbs" to verbs, "shortNames" to shortNames)
    val resources = RESOURCES.filter { it.group == group }.flatMap { r ->
      listOf(entry(r.plural, r.kind.lowercase(), r.namespaced, r.kind, listOf("get", "list", "watch"), r.shortNames.toList())) +
        if (r.kind != "Pod") emptyList() else listOf(
          entry("pods/log", "", true, "Pod", listOf("get")),
          entry("pods/ephemeralcontainers", "", true, "Pod", listOf("get", "update")),
          entry("pods/portforward", "", true, "PodPortForwardOptions", listOf("create", "get")))
    }
    return mapOf("kind" to "APIResourceList", "apiVersion" to "v1", "groupVersion" to if (group.isEmpty()) "v1" else "$group/v1", "resources" to resources)
  }

  /**
   * limit and continue are not read, so the whole matching list comes in one answer. A real server
   * splits the list into pages when a limit is given.
   */
  private fun list(ex: HttpExchange, res: Res, ns: String?, query: Map<String, String>) {
    val body = synchronized(lock) {
      gson.toJson(mapOf("kind" to "${res.kind}List", "apiVersion" to res.groupVersion,
        "metadata" to mapOf("resourceVersion" to resourceVersion.toString()),
        "items" to all(res).filter { matches(it, ns, query) }))
    }
    send(ex, 200, body)
  }

  private fun watch(ex: HttpExchange, res: Res, ns: String?, query: Map<String, String>) {
    // Every change stays in history, so a watch from any older resourceVersion is replayed here. A
    // real server instead answers 410 Gone once that version has been compacted.
    val since = query["resourceVersion"]?.toLongOrNull() ?: 0L
    val timeout = query["timeoutSeconds"]?.toLongOrNull()?.takeIf { it > 0 }
    val deadline = if (timeout == null) Long.MAX_VALUE else System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout)
    val queue = LinkedBlockingQueue<Change>()
    val initial = synchronized(lock) {
      watchers += queue
      if (since == 0L) all(res).map { Change(0, "ADDED", res, deepCopy(it)) } else history.filter { it.rv > since }
    }
    try {
      ex.responseHeaders["Content-Type"] = "application/json"
      ex.sendResponseHeaders(200, 0)
      val out = ex.responseBody
      fun emit(c: Change) {
        if (c.res != res || !matches(c.obj, ns, query)) return
        out.write((gson.toJson(mapOf("type" to c.type, "object" to c.obj)) + "\n").toByteArray())
        out.flush()
      }
      initial.forEach(::emit)
      while (running) {
        val left = deadline - System.nanoTime()
        if (left <= 0) break
        queue.poll(minOf(left, TimeUnit.SECONDS.toNanos(1)), TimeUnit.NANOSECONDS)?.let(::emit)
      }
    } finally {
      watchers -= queue
    }
  }

  private fun matches(o: Obj, ns: String?, query: Map<String, String>): Boolean {
    val meta = o.meta
    if (ns != null && meta["namespace"] != ns) return false
    val labels = (meta["labels"] as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v.toString() } ?: emptyMap()
    for (term in splitTerms(query["labelSelector"])) {
      val set = Regex("""^(\S+)\s+(in|notin)\s*\((.*)\)$""").find(term)
      val ok = when {
        set != null -> {
          val (key, op, values) = set.destructured
          (labels[key] in values.split(',').map { it.trim() }) == (op == "in")
        }
        "!=" in term -> term.split("!=", limit = 2).let { (k, v) -> labels[k.trim()] != v.trim() }
        "=" in term -> term.split("==", "=", limit = 2).let { (k, v) -> labels[k.trim()] == v.trim() }
        term.startsWith("!") -> term.drop(1).trim() !in labels
        else -> term in labels
      }
      if (!ok) return false
    }
    // Any dotted path into the object works as a field selector, and a missing field compares as
    // the empty string. A real server accepts only a few fields per kind and rejects the rest with
    // 400.
    for (term in splitTerms(query["fieldSelector"])) {
      val negate = "!=" in term
      val (path, value) = term.split("!=", "==", "=", limit = 2).map { it.trim() }.let { if (it.size < 2) return false else it }
      val actual = path.split('.').fold(o as Any?) { v, key -> (v as? Map<*, *>)?.get(key) }?.toString() ?: ""
      if ((actual == value) == negate) return false
    }
    return true
  }

  /** Splits a selector at the commas outside parentheses. */
  private fun splitTerms(selector: String?): List<String> {
    if (selector.isNullOrBlank()) return emptyList()
    val terms = ArrayList<String>()
    var depth = 0
    var start = 0
    selector.forEachIndexed { i, ch ->
      when (ch) {
        '(' -> depth++
        ')' -> depth--
        ',' -> if (depth == 0) { terms += selector.substring(start, i); start = i + 1 }
      }
    }
    terms += selector.substring(start)
    return terms.map { it.trim() }.filter { it.isNotEmpty() }
  }

  // ---- pods/<pod>/<subresource> ----

  private fun podSubresource(ex: HttpExchange, ns: String, name: String, sub: String, query: Map<String, String>) {
    val pods = RESOURCES[1]
    // Port forwarding always fails with 400, where a real server upgrades the connection to a
    // stream.
    if (sub == "portforward") throw HttpError(400, "BadRequest", PORT_FORWARD_REFUSED)
    if (sub != "log" && sub != "ephemeralcontainers") throw notFound(ex.requestURI.path)
    val pod = synchronized(lock) { find(pods, ns, name)?.let(::deepCopy) } ?: throw notFound(pods, name)
    if (sub == "log") {
      if (ex.requestMethod != "GET") throw methodNotAllowed()
      return logs(ex, ns, pod, query)
    }
    val body = if (ex.requestMethod == "GET") null else ex.requestBody.readAllBytes().toString(Charsets.UTF_8)
    when (ex.requestMethod) {
      "GET" -> json(ex, 200, ephemeralContainersObject(pod))
      "PUT" -> {
        val update = gson.fromJson(body, Map::class.java)?.let(::deepCopy) ?: throw HttpError(400, "BadRequest", "the request has no body")
        json(ex, 200, ephemeralContainersObject(setEphemeralContainers(ns, name, update.items("ephemeralContainers"))))
      }
      else -> throw methodNotAllowed()
    }
  }

  /** The `EphemeralContainers` object that kubectl 1.20 (Debian's) reads and writes. */
  private fun ephemeralContainersObject(pod: Obj): Obj {
    val meta = pod.meta
    return linkedMapOf("kind" to "EphemeralContainers", "apiVersion" to "v1",
      "metadata" to meta.filterKeys { it in setOf("name", "namespace", "uid", "resourceVersion", "creationTimestamp") },
      "ephemeralContainers" to pod.child("spec").items("ephemeralContainers"))
  }

  private fun setEphemeralContainers(ns: String, name: String, containers: List<Obj>): Obj = synchronized(lock) {
    val pods = RESOURCES[1]
    val pod = find(pods, ns, name) ?: throw notFound(pods, name)
    pod.sub("spec")["ephemeralContainers"] = containers
    val old = pod.child("status").items("ephemeralContainerStatuses").associateBy { it["name"] }
    // New ephemeral containers are shown running at once, with a container ID derived from the pod
    // and container names. On a real cluster this status appears only after the kubelet has
    // started them.
    pod.sub("status")["ephemeralContainerStatuses"] = containers.map { c ->
      old[c["name"]] ?: linkedMapOf("name" to c["name"], "image" to c["image"], "imageID" to "", "ready" to false, "restartCount" to 0,
        "containerID" to "containerd://" + stableUid("EphemeralContainer", ns, "$name/${c["name"]}").replace("-", ""),
        "state" to mapOf("running" to mapOf("startedAt" to Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())))
    }
    changed(pods, pod)
    deepCopy(pod)
  }

  private fun logs(ex: HttpExchange, ns: String, pod: Obj, query: Map<String, String>) {
    val podName = pod.meta["name"] as String
    val spec = pod.child("spec")
    val names = listOf("containers", "initContainers", "ephemeralContainers").flatMap { spec.items(it) }.mapNotNull { it["name"] as? String }
    val container = query["container"]?.takeIf { it.isNotEmpty() } ?: spec.items("containers").firstOrNull()?.get("name") as? String
    if (container == null || container !in names) throw HttpError(400, "BadRequest", "container $container is not valid for pod $podName")
    val file = dir.resolve("logs").resolve(ns).resolve(podName).resolve("$container.log")
    val timestamps = query["timestamps"] == "true"
    val since = query["sinceSeconds"]?.toLongOrNull()?.let { Instant.now().minusSeconds(it) }
    val tail = query["tailLines"]?.toIntOrNull()
    val follow = query["follow"] == "true"

    fun format(line: String): String? {
      val space = line.indexOf(' ')
      val stamp = parseTime(if (space < 0) line else line.substring(0, space))
      // A real server stamps every line; a line without its own time takes the file's.
      val time = stamp ?: Files.getLastModifiedTime(file).toInstant()
      val text = if (stamp == null) line else line.substring(space + 1)
      if (since != null && time < since) return null
      return if (timestamps) rfc3339Nano(time) + " " + text else text
    }
    /** Reads the file from [offset]; returns the complete lines (all lines if [partial]) and the new offset. */
    fun read(offset: Long, partial: Boolean): Pair<List<String>, Long> {
      if (!Files.exists(file)) return emptyList<String>() to 0L
      RandomAccessFile(file.toFile(), "r").use { f ->
        val start = if (f.length() < offset) 0L else offset
        val bytes = ByteArray((f.length() - start).toInt()).also { f.seek(start); f.readFully(it) }
        val end = if (partial) bytes.size else bytes.lastIndexOf('\n'.code.toByte()) + 1
        val text = String(bytes, 0, end, Charsets.UTF_8)
        return text.split('\n').dropLastWhile { it.isEmpty() }.map { it.removeSuffix("\r") } to start + end
      }
    }

    var (lines, offset) = read(0L, !follow)
    var out = lines.mapNotNull(::format)
    if (tail != null) out = out.takeLast(tail.coerceAtLeast(0))
    val initial = out.joinToString("") { it + "\n" }.toByteArray()
    ex.responseHeaders["Content-Type"] = "text/plain"
    if (!follow) {
      ex.sendResponseHeaders(200, if (initial.isEmpty()) -1 else initial.size.toLong())
      if (initial.isNotEmpty()) ex.responseBody.write(initial)
      return
    }
    ex.sendResponseHeaders(200, 0)
    val stream = ex.responseBody
    stream.write(initial)
    stream.flush()
    while (running) {
      Thread.sleep(200)
      read(offset, false).let { (more, next) -> lines = more; offset = next }
      val text = lines.mapNotNull(::format).joinToString("") { it + "\n" }
      if (text.isNotEmpty()) {
        stream.write(text.toByteArray())
        stream.flush()
      }
    }
  }

  // ---- answers ----

  private fun notFound(res: Res, name: String) = HttpError(404, "NotFound", "${res.qualified} \"$name\" not found")
  private fun methodNotAllowed() = HttpError(405, "MethodNotAllowed", "the server does not allow this method on the requested resource")
  private fun notFound(path: String) = HttpError(404, "NotFound", "the server could not find the requested resource ($path)")

  private fun status(ex: HttpExchange, code: Int, reason: String, message: String) =
    json(ex, code, mapOf("kind" to "Status", "apiVersion" to "v1", "metadata" to emptyMap<String, Any>(), "status" to "Failure",
      "message" to message, "reason" to reason, "code" to code))

  private fun json(ex: HttpExchange, code: Int, body: Any?) = send(ex, code, synchronized(lock) { gson.toJson(body) })

  private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    ex.responseHeaders["Content-Type"] = type
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
  }

  private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

  private fun writeKubeconfig() {
    // The kubeconfig points at plain HTTP with a fixed token that no handler here checks, whereas
    // a real API server serves HTTPS and authenticates each request.
    Files.writeString(kubeconfig, """
      |apiVersion: v1
      |kind: Config
      |clusters:
      |- name: $contextName
      |  cluster:
      |    server: http://127.0.0.1:$port
      |users:
      |- name: $contextName
      |  user:
      |    token: stand-in
      |contexts:
      |- name: $contextName
      |  context:
      |    cluster: $contextName
      |    user: $contextName
      |    namespace: default
      |current-context: $contextName
      |preferences: {}
      |""".trimMargin())
  }
}

fun main(args: Array<String>) {
  val dir = args.firstOrNull()?.takeIf { !it.startsWith("--") }
  val nameAt = args.indexOf("--context-name")
  if (dir == null || (nameAt >= 0 && nameAt + 1 >= args.size)) {
    System.err.println("usage: stubs/cluster/run <manifests-dir> [--context-name NAME]")
    exitProcess(2)
  }
  val server = ApiServer(Path.of(dir).toAbsolutePath().normalize(), if (nameAt >= 0) args[nameAt + 1] else "stand-in").start()
  println("kubeconfig: ${server.kubeconfig}")
  System.out.flush()
  Thread.currentThread().join()
}
