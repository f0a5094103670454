// Stand-in for the IDE host API: files on the real disk (and in memory), found by path or URL.
package com.intellij.openapi.vfs

import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFile {
  abstract val name: String
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val parent: VirtualFile?
  abstract val isValid: Boolean
  abstract val isWritable: Boolean
  abstract fun contentsToByteArray(): ByteArray
  abstract fun setBinaryContent(content: ByteArray)
  open val children: Array<VirtualFile> get() = emptyArray()
  open val timeStamp: Long get() = 0

  val url: String get() = VfsUtilCore.pathToUrl(path)
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val length: Long get() = contentsToByteArray().size.toLong()
  /**
   * Fixed at UTF-8 in this stub, while the IDE's files carry a charset that is detected or set for
   * each file.
   */
  val charset: Charset get() = Charsets.UTF_8
  val inputStream: InputStream get() = contentsToByteArray().inputStream()
  val presentableUrl: String get() = path

  fun exists(): Boolean = isValid

  open fun toNioPath(): Path = Paths.get(path)

  open fun findChild(name: String): VirtualFile? = null

  /** The file at [relativePath] from this folder; `.` and `..` are followed. */
  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    relativePath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { dir, part ->
      if (part == "..") dir?.parent else dir?.findChild(part)
    }

  open fun createChildData(requestor: Any?, name: String): VirtualFile = throw UnsupportedOperationException("createChildData")

  open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw UnsupportedOperationException("createChildDirectory")

  /**
   * Does nothing here, since LocalVirtualFile reads the disk on each call; the IDE's files cache
   * their state until refreshed.
   */
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  /**
   * The two stamps are ignored in this stub, while the IDE sets them on the file.
   */
  fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long) = setBinaryContent(content)

  override fun toString(): String = url
}

/** A file or folder on disk; one instance per path, so identity and equality agree. */
class LocalVirtualFile internal constructor(private val file: Path) : VirtualFile() {
  override val name: String get() = file.fileName?.toString() ?: file.toString()
  override val path: String get() = file.toString().replace('\\', '/')
  override val isDirectory: Boolean get() = Files.isDirectory(file)
  override val parent: VirtualFile? get() = file.parent?.let { VirtualFileManager.getInstance().findFileByNioPath(it) }
  override val isValid: Boolean get() = Files.exists(file)
  override val isWritable: Boolean get() = Files.isWritable(file)
  override val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(file).toMillis() else 0
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray()
    else Files.list(file).use { s -> s.sorted().map { LocalFileSystem.get(it) }.toList().toTypedArray() }

  override fun toNioPath(): Path = file
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
  override fun setBinaryContent(content: ByteArray) { Files.write(file, content) }
  override fun findChild(name: String): VirtualFile? = file.resolve(name).takeIf { Files.exists(it) }?.let { LocalFileSystem.get(it) }
  override fun createChildData(requestor: Any?, name: String): VirtualFile =
    LocalFileSystem.get(Files.createFile(file.resolve(name)))
  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    LocalFileSystem.get(Files.createDirectories(file.resolve(name)))
}

internal object LocalFileSystem {
  private val files = ConcurrentHashMap<Path, LocalVirtualFile>()
  fun get(path: Path): LocalVirtualFile = path.toAbsolutePath().normalize().let { p -> files.getOrPut(p) { LocalVirtualFile(p) } }
}

class VirtualFileManager private constructor() {
  fun findFileByNioPath(path: Path): VirtualFile? = path.takeIf { Files.exists(it) }?.let { LocalFileSystem.get(it) }

  fun findFileByUrl(url: String): VirtualFile? =
    if (url.startsWith("file://")) findFileByNioPath(Paths.get(VfsUtilCore.urlToPath(url))) else null

  fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}

object VfsUtilCore {
  @JvmStatic
  fun pathToUrl(path: String): String = "file://" + path.replace('\\', '/')

  @JvmStatic
  fun urlToPath(url: String?): String = url?.removePrefix("file://") ?: ""

  /** A `file:` URL of java.net form (`file:/x`) in the `file://x` form the file manager takes. */
  @JvmStatic
  fun convertFromUrl(url: java.net.URL): String =
    if (url.protocol == "file") pathToUrl(Paths.get(url.toURI()).toString()) else url.toExternalForm()

  @JvmStatic
  fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)
}

object VfsUtil {
  @JvmStatic
  fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray(file.charset))

  @JvmStatic
  fun loadText(file: VirtualFile): String = VfsUtilCore.loadText(file)

  @JvmStatic
  fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? = VirtualFileManager.getInstance().findFileByNioPath(path)

  /** The stand-in reads the disk each time, so there is nothing to refresh. */
  @JvmStatic
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {}

  @JvmStatic
  fun createDirectories(path: String): VirtualFile = LocalFileSystem.get(Files.createDirectories(Paths.get(path)))
}
