/*
 * Turns kubeconfig files into contexts. readConfiguration merges several files into one
 * KubeConfigEx and keys each context by file URL plus name, so equal names in different files stay
 * apart. It also remembers which parsed file each context came from, and configOf later returns
 * that file's config switched to the context. checkConfiguration first validates one file's
 * structure with SnakeYAML and then reads it through the same path. It reports the first problem
 * it finds as an IllegalArgumentException with a readable message.
 */
package com.intellij.kubernetes.api

import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import io.kubernetes.client.util.KubeConfig
import java.nio.file.Paths

/** A context of a kubeconfig file; two files may hold contexts of the same name. */
data class Context(val name: String, val kubeConfigUrl: String) {
  /**
   * The string is tried as a VFS URL first and then as a plain path; a string that is not a valid
   * path makes Paths.get throw, which runCatching turns into null.
   */
  val kubeConfigFile: VirtualFile?
    get() = VirtualFileManager.getInstance().findFileByUrl(kubeConfigUrl)
            ?: runCatching { VirtualFileManager.getInstance().findFileByNioPath(Paths.get(kubeConfigUrl)) }.getOrNull()

  override fun toString(): String = "$name ($kubeConfigUrl)"
}

class ContextsConfiguration(val contexts: Map<String, Context>, val kubeConfig: KubeConfigEx)

/** The contexts, clusters and users of several kubeconfig files together, and where each context came from. */
class KubeConfigEx(
  contexts: ArrayList<Any> = ArrayList(),
  clusters: ArrayList<Any> = ArrayList(),
  users: ArrayList<Any> = ArrayList(),
) : KubeConfig(contexts, clusters, users) {
  /**
   * Maps each context to the whole parsed file it came from, not to the merged lists; Context is a
   * data class, so an equal name and URL share one entry.
   */
  private val files = HashMap<Context, KubeConfig>()

  internal fun add(context: Context, source: KubeConfig) {
    files[context] = source
  }

  /** The kubeconfig of the file [context] comes from, switched to that context. */
  fun configOf(context: Context): KubeConfig? = files[context]?.also { it.setContext(context.name) }

  @Suppress("UNCHECKED_CAST")
  fun namedEntry(list: List<Any?>, name: String?): Map<String, Any?>? =
    list.mapNotNull { it as? Map<String, Any?> }.firstOrNull { it["name"] == name }
}

internal fun contextKey(context: Context) = context.kubeConfigUrl + "#" + context.name

private fun VirtualFile.loadKubeConfig(): KubeConfig =
  contentsToByteArray().inputStream().reader().use { KubeConfig.loadKubeConfig(it) }

/** Reads the contexts of [files]; a file that cannot be read adds its error and the others are still returned. */
fun readConfiguration(files: Collection<VirtualFile>): Pair<ContextsConfiguration, List<Throwable>> {
  // Insertion order keeps files in the order given and contexts in file order; a duplicate key
  // replaces the value but keeps its first position.
  val contexts = LinkedHashMap<String, Context>()
  val merged = KubeConfigEx()
  val errors = mutableListOf<Throwable>()
  for (file in files) {
    try {
      val config = file.loadKubeConfig()
      // Entries without a string name get no Context, yet the whole list is still appended to the
      // merged contexts below.
      config.contexts.orEmpty().forEach { entry ->
        val name = (entry as? Map<*, *>)?.get("name") as? String ?: return@forEach
        val context = Context(name, file.url)
        contexts[contextKey(context)] = context
        merged.add(context, config)
      }
      merged.contexts.addAll(config.contexts.orEmpty())
      merged.clusters.addAll(config.clusters.orEmpty())
      merged.users.addAll(config.users.orEmpty())
    }
    catch (e: Exception) {
      // The error wraps the original exception. The loop carries on with the next file, so one bad
      // file never hides the contexts of the others.
      errors += IllegalStateException(message("kubeconfig.error.cannot.read", file.presentableUrl, e.message ?: e.javaClass.simpleName), e)
    }
  }
  return ContextsConfiguration(contexts, merged) to errors
}

/** Checks that [file] is a usable kubeconfig and returns its contexts; throws with a readable message if not. */
fun checkConfiguration(file: VirtualFile, project: Project): ContextsConfiguration {
  // Parsed here rather than by the client library, so that structural faults get specific messages
  // before readConfiguration ever sees the file.
  val root = try {
    org.yaml.snakeyaml.Yaml().load<Any?>(String(file.contentsToByteArray(), Charsets.UTF_8))
  }
  catch (e: Exception) {
    throw IllegalArgumentException(message("kubeconfig.error.not.yaml", e.message ?: ""), e)
  }
  val config = root as? Map<*, *> ?: throw IllegalArgumentException(message("kubeconfig.error.not.mapping"))
  // A missing kind is accepted; only a present value other than `Config` is rejected.
  config["kind"]?.let { if (it != "Config") throw IllegalArgumentException(message("kubeconfig.error.kind", it)) }
  fun entries(key: String): List<Map<*, *>> = (config[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
  fun names(key: String) = entries(key).mapNotNull { it["name"] as? String }.toSet()
  val contexts = entries("contexts")
  if (contexts.isEmpty()) throw IllegalArgumentException(message("kubeconfig.error.no.contexts"))
  val clusters = entries("clusters").associateBy { it["name"] as? String }
  val users = names("users")
  for (context in contexts) {
    val name = context["name"] as? String ?: throw IllegalArgumentException(message("kubeconfig.error.context.without.name"))
    val body = context["context"] as? Map<*, *> ?: emptyMap<Any, Any>()
    val cluster = body["cluster"] as? String
    val clusterEntry = clusters[cluster] ?: throw IllegalArgumentException(message("kubeconfig.error.no.cluster", name, cluster ?: ""))
    // A context without a user passes, but a named user must appear among the users' names.
    body["user"]?.let { if (it !in users) throw IllegalArgumentException(message("kubeconfig.error.no.user", name, it)) }
    val server = (clusterEntry["cluster"] as? Map<*, *>)?.get("server") as? String
    // Example: a cluster entry with `server: ""` or no server key fails here, naming the cluster.
    if (server.isNullOrBlank()) throw IllegalArgumentException(message("kubeconfig.error.no.server", cluster ?: ""))
  }
  // Once validation has passed, the file goes through the same reader the provider uses, so the
  // keys and merged config match what the provider would build.
  val (configuration, errors) = readConfiguration(listOf(file))
  errors.firstOrNull()?.let { throw it }
  return configuration
}

/**
 * Both functions compile to a static checkConfiguration(VirtualFile, Project) in one class, so the
 * extension needs a different JVM name.
 */
@JvmName("checkFileConfiguration")
fun VirtualFile.checkConfiguration(project: Project): ContextsConfiguration = checkConfiguration(this, project)
