/*
 * Treats a file, never a directory, as a kustomization when its name exactly matches one of three
 * case-sensitive names.
 */
package com.intellij.kubernetes

import com.intellij.openapi.vfs.VirtualFile

private val KUSTOMIZATION_NAMES = setOf("kustomization.yaml", "kustomization.yml", "Kustomization")

val VirtualFile.isKustomizationVirtualFile: Boolean
  get() = !isDirectory && name in KUSTOMIZATION_NAMES
