/*
 * Supplies the IDE's JSON Schema support with a provider that validates kubeconfig files against a
 * schema bundled in the plugin's resources. The factory builds one provider per project, and the
 * provider keeps that project so it can ask KubeConfig.isKubeConfig which files the schema applies
 * to.
 */
package com.intellij.kubernetes

import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType

class KubernetesConfigFileSchemaProviderFactory: JsonSchemaProviderFactory {

  /**
   * Defines a JSON Schema to validate KubeConfig files against.
   */
  override fun getProviders(project: Project): List<JsonSchemaFileProvider> {
    return listOf(KubernetesConfigFileSchemaProvider(project))
  }

  private class KubernetesConfigFileSchemaProvider(private val project: Project) : JsonSchemaFileProvider {

    override fun getSchemaFile(): VirtualFile {
      // The resource lookup and the virtual-file lookup both use !!, so a missing bundled schema
      // or a URL that cannot be resolved throws instead of returning null.
      val resourceUrl = javaClass.classLoader.getResource("api-spec/common/kubeconfig-schema.json")!!
      val vfsUrl = VfsUtilCore.convertFromUrl(resourceUrl)
      return VirtualFileManager.getInstance().refreshAndFindFileByUrl(vfsUrl)!!
    }

    override fun isAvailable(file: VirtualFile) =
      KubeConfig.isKubeConfig(file, project)

    override fun getName(): String =
      KubernetesBundle.message("Kubernetes.ConfigFileJsonSchemaProvider.name")

    override fun getSchemaType(): SchemaType =
      SchemaType.schema
  }
}
