/*
 * Checks path handling in kustomization files and the tests for what counts as Kubernetes YAML.
 * The first test writes a kustomization whose entries point at existing, missing, wrongly typed
 * and remote targets. It runs the unknown-values inspection over every PSI element and compares
 * the problems in document order. The second test checks which path strings count as surely local
 * and which YAML files count as Kubernetes YAML.
 */
package com.intellij.kubernetes.ui

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.isKubernetesYaml
import com.intellij.kubernetes.model.GenericFileReferenceType
import com.intellij.psi.PsiElement
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Paths

class KustomizationPathsTest : ClusterFixture() {
  @AfterEach
  fun tearDown() = dispose()

  @Test
  fun `missing, mistyped and remote paths of a kustomization`() {
    val project = newProject()
    yaml(project, "web.yaml", "apiVersion: apps/v1\nkind: Deployment\n")
    yaml(project, "notes.yaml", "a: 1\n")
    Files.createDirectories(Paths.get(project.basePath, "base"))
    Files.writeString(Paths.get(project.basePath, "p.json"), "[]")
    // The remote GitHub entry and the existing base directory are expected to pass without a
    // problem.
    val kustomization = yaml(project, "kustomization.yaml", "resources:\n- web.yaml\n- gone.yaml\n- notes.yaml\n- github.com/o/r//d?ref=v1\n" +
      "bases:\n- base\n- nobase\npatchesJson6902:\n- path: p.json\n- path: web.yaml\nconfigMapGenerator:\n- files:\n  - k=gone.env\n")
    val holder = ProblemsHolder()
    fun visit(e: PsiElement) {
      KubernetesUnknownValuesInspection().checkElement(e, holder)
      e.children.forEach { visit(it) }
    }
    visit(kustomization)
    assertEquals(listOf("gone.yaml: The file does not exist", "notes.yaml: A Kubernetes YAML file is expected",
                        "nobase: The directory does not exist", "web.yaml: A JSON file is expected", "k=gone.env: The file does not exist"),
                 holder.results.map { it.element.text + ": " + it.message })
    // In "k=gone.env" the range starts after "k=", so only the file name is marked.
    assertEquals(2, holder.results.last().range!!.startOffset)
  }

  @Test
  fun `local paths and the nonk8s directive`() {
    val type = GenericFileReferenceType("t", null)
    assertTrue(type.isSurelyLocalPath("../base/app.yaml"))
    // URLs, scp-style Git addresses, host-like prefixes, a "//" subdirectory and a "?ref=" query
    // each rule out a surely local path.
    listOf("https://x/y.yaml", "git@github.com:o/r", "github.com/o/r", "repo//sub", "x?ref=main", "ssh://h/r").forEach {
      assertFalse(type.isSurelyLocalPath(it), it)
    }
    val project = newProject()
    // An ordinary comment does not matter; a first-line "# nonk8s" excludes the file, and a file
    // without kind is not Kubernetes YAML either.
    assertTrue(yaml(project, "a.yaml", "# just a comment\napiVersion: v1\nkind: Pod\n").isKubernetesYaml)
    assertFalse(yaml(project, "b.yaml", "# nonk8s\napiVersion: v1\nkind: Pod\n").isKubernetesYaml)
    assertFalse(yaml(project, "c.yaml", "apiVersion: v1\n").isKubernetesYaml)
  }
}
