/*
 * Describes the fields of a kustomization file that name files or folders, so their values are
 * checked against the file system. Each type records KUSTOMIZE as its spec info; lists of paths
 * wrap a reference type in an array type, and the generator shape is shared by configMapGenerator
 * and secretGenerator.
 */
package com.intellij.kubernetes.model

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.effectiveText
import org.jetbrains.yaml.meta.model.Field
import org.jetbrains.yaml.meta.model.YamlArrayType
import org.jetbrains.yaml.meta.model.YamlMetaClass
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.psi.YAMLScalar

/**
 * One shared instance tags every kustomize type built here.
 */
private val KUSTOMIZE = SchemaSpecInfo("kustomize")

/** `resources` may name remote bases, which are not checked. */
private class KustomizeResourcesReferenceType : KustomizeK8sResourceReferenceType("kustomize.resource", KUSTOMIZE, true) {
  // A value beginning with git@ or holding ?ref= or // is skipped; a relative path like ../base
  // gets the parent's checks.
  override fun validateScalarValue(scalarValue: YAMLScalar, holder: ProblemsHolder) {
    if (isSurelyLocalPath(scalarValue.effectiveText)) super.validateScalarValue(scalarValue, holder)
  }
}

/**
 * Fields are added in the order given; keys not listed are left untyped.
 */
private fun type(name: String, vararg fields: Pair<String, YamlMetaType>) =
  YamlMetaClass(name).apply { fields.forEach { (key, type) -> addFeature(Field(key, type)) } }

/**
 * Wraps a reference type so each list item is checked on its own.
 */
private fun files(type: YamlMetaType) = YamlArrayType(type)

/**
 * Built once and used for both generator fields: files and envs are lists, env a single path.
 */
private val generator = YamlArrayType(type("kustomize.generator",
  "files" to files(KustomizeGeneratorFileReferenceType("kustomize.generator.file", KUSTOMIZE)),
  "envs" to files(GenericFileReferenceType("kustomize.env", KUSTOMIZE)),
  "env" to GenericFileReferenceType("kustomize.env", KUSTOMIZE)))

/** The fields of `kustomization.yaml` that name files and folders. */
val KUSTOMIZATION_TYPE: YamlMetaClass = type("kustomize.Kustomization",
  "resources" to files(KustomizeResourcesReferenceType()),
  "bases" to files(KustomizeBasesReferenceType("kustomize.base", KUSTOMIZE)),
  "components" to files(KustomizeBasesReferenceType("kustomize.component", KUSTOMIZE)),
  "crds" to files(KustomizeCrdResourceReferenceType("kustomize.crd", KUSTOMIZE)),
  "patchesStrategicMerge" to files(KustomizeK8sResourceReferenceType("kustomize.patch", KUSTOMIZE)),
  "patchesJson6902" to YamlArrayType(type("kustomize.jsonPatch", "path" to KustomizeJsonPatchReferenceType("kustomize.jsonPatch.path", KUSTOMIZE))),
  "patches" to YamlArrayType(type("kustomize.patchEntry", "path" to GenericFileReferenceType("kustomize.patch.path", KUSTOMIZE))),
  "configurations" to files(GenericFileReferenceType("kustomize.configuration", KUSTOMIZE)),
  "generators" to files(GenericFileReferenceType("kustomize.generatorFile", KUSTOMIZE)),
  "transformers" to files(GenericFileReferenceType("kustomize.transformerFile", KUSTOMIZE)),
  "configMapGenerator" to generator,
  "secretGenerator" to generator)
