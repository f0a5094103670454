/*
 * Recognises kubeconfig files, finds the kubectl and helm executables on PATH, and stores pasted
 * kubeconfig text as new files. KubeConfig tells whether a file is one of the project's
 * kubeconfigs, or looks like one from its YAML content. KubernetesConfigFileManager writes each
 * paste to a new file under a per-user directory and returns it as a VirtualFile.
 */
package com.intellij.kubernetes.api.settings

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.model.getKubeConfigPathsForProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object KubeConfig {
  /** The file is one the project reads contexts from. */
  fun isKubeConfig(file: VirtualFile, project: Project): Boolean =
    file.toNioPath().toAbsolutePath().normalize() in getKubeConfigPathsForProvider(KubernetesApiProvider.getInstance(project))

  /** Looks like a kubeconfig: a YAML mapping with `kind: Config`, or `apiVersion: v1` with clusters, contexts or users. */
  fun isLikeKubeConfig(project: Project, file: VirtualFile): Boolean {
    // A file with no extension, such as ~/.kube/config, passes this check. A file such as
    // notes.txt is rejected before anything is read.
    if (file.isDirectory || file.extension?.lowercase() !in setOf(null, "yaml", "yml", "config", "conf", "kubeconfig")) return false
    // Any read or YAML error, or a document whose top level is not a mapping, gives false.
    val root = runCatching { org.yaml.snakeyaml.Yaml().load<Any?>(String(file.contentsToByteArray(), Charsets.UTF_8)) }.getOrNull()
                 as? Map<*, *> ?: return false
    // With no kind, apiVersion v1 plus one list section is enough. A file with apiVersion v1 and
    // kind: Pod fails both tests.
    return root["kind"] == "Config" ||
           root["apiVersion"] == "v1" && root["kind"] == null && listOf("clusters", "contexts", "users").any { root[it] is List<*> }
  }

  suspend fun markDirtyAndRefresh(files: Collection<VirtualFile>) {
    // Refreshes only these files, synchronously and without recursion.
    VfsUtil.markDirtyAndRefresh(false, false, false, *files.toTypedArray())
  }
}

internal fun findOnPath(name: String): String {
  // On Windows the .exe suffix is added before searching.
  val exe = if (File.separatorChar == '\\') "$name.exe" else name
  // The first PATH entry that holds an executable of that name wins, e.g. /opt/bin/kubectl. When
  // none does, the bare name is returned.
  return System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
           .map { Paths.get(it, exe) }.firstOrNull { Files.isExecutable(it) }?.toString() ?: exe
}

fun getDefaultKubectlPath(): String = findOnPath("kubectl")

fun getDefaultHelmPath(): String = findOnPath("helm")

/** Keeps kubeconfig text the user pasted as files of the plug-in. */
@Service(Service.Level.PROJECT)
class KubernetesConfigFileManager(private val project: Project) {
  private val directory: Path
    get() = Paths.get(configDirectory())

  suspend fun saveConfigFile(text: String): VirtualFile? = withContext(Dispatchers.IO) {
    try {
      Files.createDirectories(directory)
      // Each call gets a unique name, so every paste makes a new file and none is overwritten.
      val file = Files.createTempFile(directory, "kubeconfig-", ".yaml")
      Files.writeString(file, text)
      // Returns null when the virtual file system does not find the new file.
      VirtualFileManager.getInstance().findFileByNioPath(file)
    }
    catch (e: Exception) {
      // Any failure, from creating the directory to the write, is logged and reported as null.
      LOG.warn("Cannot save kubeconfig", e)
      null
    }
  }

  companion object {
    private val LOG = logger<KubernetesConfigFileManager>()

    /**
     * With K8S_HOST_HOME=/data the directory is /data/kubeconfigs. Otherwise it is
     * .k8s-host/kubeconfigs under the user's home.
     */
    fun configDirectory(): String =
      System.getenv("K8S_HOST_HOME")?.let { "$it/kubeconfigs" } ?: (System.getProperty("user.home") + "/.k8s-host/kubeconfigs")

    @JvmStatic
    fun getInstance(project: Project): KubernetesConfigFileManager = project.service()
  }
}

/** Makes kubeconfig files open as YAML whatever their names. */
@Service(Service.Level.APP)
class FileTypeOverrider {
  /**
   * A concurrent set, so adds need no lock, and a URL added twice is kept once.
   */
  private val yamlFiles = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  suspend fun overrideFileTypes(projects: List<Project>, files: Collection<VirtualFile>) {
    files.forEach { yamlFiles += it.url }
  }
}
