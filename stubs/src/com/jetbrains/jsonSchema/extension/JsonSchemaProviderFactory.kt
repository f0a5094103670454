// Stand-in for the IDE host API: the plug-in's JSON schema providers (which schema a file gets).
package com.jetbrains.jsonSchema.extension

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Suppress("EnumEntryName")
enum class SchemaType { schema, userSchema, remoteSchema, embeddedSchema }

interface JsonSchemaProviderFactory {
  fun getProviders(project: Project): List<JsonSchemaFileProvider>
}

interface JsonSchemaFileProvider {
  fun getSchemaFile(): VirtualFile?
  fun isAvailable(file: VirtualFile): Boolean
  fun getName(): String
  fun getSchemaType(): SchemaType
}
