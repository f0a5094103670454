/*
 * Persists the plug-in's kubeconfig and tool settings in kubernetes.xml at two levels. The
 * application level holds tool paths, kubeconfig watching and proxy arguments; the project level
 * holds kubeconfig files, context edits and the shell. Each service holds one state object that
 * the platform saves through getState and replaces through loadState, and the property accessors
 * read and write that object. KubeConfigPathProvider gives the default kubeconfig locations: each
 * entry of KUBECONFIG split on the path separator (a:b gives two normalised absolute paths), or
 * ~/.kube/config when the variable is unset or blank.
 */
package com.intellij.kubernetes.api.settings

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.ui.EditorNotifications
import kotlinx.coroutines.launch
import java.nio.file.Paths
import java.util.SortedSet
import java.util.TreeSet

/** Settings that name kubeconfig files, kept by the application and by each project. */
abstract class KubernetesApiSettings<S : KubernetesApiSettings.ApiState> : PersistentStateComponent<S> {
  /**
   * Open, with mutable fields that have defaults, so each level's state can extend it and the
   * platform can create and fill it.
   */
  open class ApiState {
    /** Kubeconfig files as URLs, beside the default ones. */
    var configPaths: MutableList<String> = mutableListOf()
  }

  /** One `kubectl proxy` argument the user added for a context. */
  data class ContextCustomProxyParameter(var context: String = "", var parameter: String = "") : Comparable<ContextCustomProxyParameter> {
    /**
     * Orders by context, then by parameter, so in a TreeSet two entries with the same context and
     * parameter count as one.
     */
    override fun compareTo(other: ContextCustomProxyParameter): Int =
      compareValuesBy(this, other, { it.context }, { it.parameter })
  }
}

/**
 * The global settings come first, then the project's.
 */
fun allApiSettings(project: Project): List<KubernetesApiSettings<*>> =
  listOf(KubernetesApiGlobalSettings.getInstance(), KubernetesApiProjectSettings.getInstance(project))

@Service(Service.Level.APP)
@State(name = "KubernetesApiGlobalSettings", storages = [Storage("kubernetes.xml")])
class KubernetesApiGlobalSettings : KubernetesApiSettings<KubernetesApiGlobalSettings.GlobalState>() {
  class GlobalState : ApiState() {
    var kubectlPath: String? = null
    var helmPath: String? = null
    var watchKubeConfig: Boolean = true
    var proxyParameters: MutableList<ContextCustomProxyParameter> = mutableListOf()
  }

  // getState returns this object itself, so writes made through the accessors below are what gets
  // saved.
  private var current = GlobalState()

  override fun getState(): GlobalState = current

  override fun loadState(state: GlobalState) {
    // The loaded object replaces the defaults as a whole.
    current = state
  }

  /** null means the one found on PATH. */
  var kubectlPathString: String?
    get() = current.kubectlPath
    set(value) { current.kubectlPath = value?.ifBlank { null } }

  // As with kubectlPathString, a blank value is stored as null; for example, "  " means the helm
  // found on PATH is used.
  var helmPathString: String?
    get() = current.helmPath
    set(value) { current.helmPath = value?.ifBlank { null } }

  var watchKubeConfig: Boolean
    get() = current.watchKubeConfig
    set(value) { current.watchKubeConfig = value }

  // Both directions copy the entries, so callers cannot change the stored list through the objects
  // they get or give. The TreeSet sorts the entries and drops duplicates.
  var contextProxyCustomParameters: SortedSet<ContextCustomProxyParameter>
    get() = TreeSet(current.proxyParameters.map { it.copy() })
    set(value) { current.proxyParameters = value.map { it.copy() }.toMutableList() }

  /** The extra `kubectl proxy` arguments of [context], each value split on spaces. */
  fun proxyParametersFor(context: String): List<String> =
    current.proxyParameters.filter { it.context == context }.flatMap { it.parameter.split(' ').filter(String::isNotBlank) }

  companion object {
    @JvmStatic
    fun getInstance(): KubernetesApiGlobalSettings = service()
  }
}

@Service(Service.Level.PROJECT)
@State(name = "KubernetesApiProjectSettings", storages = [Storage("kubernetes.xml")])
class KubernetesApiProjectSettings(private val project: Project) : KubernetesApiSettings<KubernetesApiProjectSettings.ProjectState>() {
  class ProjectState : ApiState() {
    var autoDetectServerPath: Boolean = true
    var nonKubeConfigUrls: MutableSet<String> = mutableSetOf()
    /** Contexts the user added, and contexts of default files the user removed, as `url#name`. */
    var addedContexts: MutableSet<String> = mutableSetOf()
    var removedContexts: MutableSet<String> = mutableSetOf()
    var podShell: String = "/bin/sh"
    var extraNamespaces: String = ""
  }

  private var current = ProjectState()

  override fun getState(): ProjectState = current

  override fun loadState(state: ProjectState) {
    current = state
  }

  var autoDetectServerPath: Boolean
    get() = current.autoDetectServerPath
    set(value) { current.autoDetectServerPath = value }

  /** The project's own kubeconfig files; setting them re-reads the contexts and the banners. */
  var configFiles: List<VirtualFile>
    get() = current.configPaths.mapNotNull { VirtualFileManager.getInstance().findFileByUrl(it) }
    set(value) {
      // distinct keeps the first occurrence of each URL, in the order given.
      current.configPaths = value.map { it.url }.distinct().toMutableList()
      val provider = KubernetesApiProvider.getInstance(project)
      // The refresh is launched, so the setter returns before the contexts are read again. The
      // banners are updated only after refreshConfiguration finishes.
      provider.coroutineScope.launch {
        provider.refreshConfiguration()
        EditorNotifications.getInstance(project).updateAllNotifications()
      }
    }

  /**
   * The lookup is by exact URL, so a file reached through a different URL is not matched.
   */
  fun isMarkedNonKubeConfig(file: VirtualFile): Boolean = file.url in current.nonKubeConfigUrls

  fun markNonKubeConfig(file: VirtualFile) {
    // Adds to the persisted set; adding the same URL again changes nothing.
    current.nonKubeConfigUrls += file.url
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): KubernetesApiProjectSettings = project.service()
  }
}

/** Where kubeconfig files are looked for when none is configured. */
object KubeConfigPathProvider {
  /**
   * Absolute and normalised, like the KUBECONFIG paths, so both can be compared as they are.
   */
  val defaultDirectoryPath: java.nio.file.Path
    get() = Paths.get(System.getProperty("user.home"), ".kube").toAbsolutePath().normalize()

  val service: KubeConfigPathProvider get() = this

  /** `$KUBECONFIG`, else `~/.kube/config`. */
  val defaultPaths: List<java.nio.file.Path>
    get() = System.getenv("KUBECONFIG")?.takeIf { it.isNotBlank() }?.split(java.io.File.pathSeparator)?.filter { it.isNotBlank() }
              ?.map { Paths.get(it).toAbsolutePath().normalize() }
            ?: listOf(defaultDirectoryPath.resolve("config"))

  /**
   * Turns a local path into a file URL, the form that configPaths holds.
   */
  fun toUrl(path: java.nio.file.Path): String = VfsUtilCore.pathToUrl(path.toString())
}
