// Stand-in for the IDE host API: scratch files on disk under <application state dir>/scratches/<root type id>/ (Java, so the result is a platform type as in the host).
package com.intellij.ide.scratch;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ScratchFileService {
  public enum Option { existing_only, create_if_missing, create_new_always }

  private static final ScratchFileService INSTANCE = new ScratchFileService();

  private ScratchFileService() {}

  public static ScratchFileService getInstance() { return INSTANCE; }

  private static Path rootOf(RootType rootType) {
    return ApplicationManager.getApplication().getStateDirectory().resolve("scratches").resolve(rootType.getId());
  }

  /** The file at [pathName] under the root's folder; null only for existing_only when it is missing. */
  public synchronized VirtualFile findFile(RootType rootType, String pathName, Option option) {
    Path file = rootOf(rootType).resolve(pathName).normalize();
    try {
      if (option == Option.create_new_always && Files.exists(file)) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; Files.exists(file); i++) file = file.resolveSibling(base + "_" + i + ext);
      }
      if (!Files.exists(file)) {
        if (option == Option.existing_only) return null;
        Files.createDirectories(file.getParent());
        Files.createFile(file);
      }
    }
    catch (IOException e) {
      // Disk errors come out as UncheckedIOException here; the host's findFile declares and throws
      // IOException instead.
      throw new UncheckedIOException(e);
    }
    return VirtualFileManager.getInstance().findFileByNioPath(file);
  }
}
