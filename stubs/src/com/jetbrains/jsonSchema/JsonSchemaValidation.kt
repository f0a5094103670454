// Stand-in for the IDE host API: JSON schema validation of a YAML or JSON file against the schema the plug-in's providers give it.
package com.jetbrains.jsonSchema

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.PathType
import com.networknt.schema.SchemaValidatorsConfig
import com.networknt.schema.SpecVersion
import com.networknt.schema.SpecVersionDetector

object JsonSchemaValidation {
  /** A problem at [pointer] (a JSON pointer into the file's data, "" for the whole file). */
  data class Problem(val pointer: String, val message: String)

  data class Result(val schemaName: String, val problems: List<Problem>)

  private val EP = ExtensionPointName<JsonSchemaProviderFactory>("JavaScript.JsonSchema.ProviderFactory")
  private val config = SchemaValidatorsConfig.builder().pathType(PathType.JSON_POINTER).build()

  private fun parse(file: VirtualFile): JsonNode {
    val mapper = if (file.extension.equals("json", ignoreCase = true)) ObjectMapper() else YAMLMapper()
    return mapper.readTree(file.contentsToByteArray()) ?: NullNode.instance
  }

  /** Null when no registered provider applies to [file]; else the schema's name and the problems. */
  fun validate(project: Project, file: VirtualFile): Result? {
    val provider = EP.extensionList.asSequence().flatMap { it.getProviders(project) }.firstOrNull { it.isAvailable(file) } ?: return null
    val schemaFile = provider.getSchemaFile() ?: return Result(provider.getName(), emptyList())
    val schemaNode = parse(schemaFile)
    val version = SpecVersionDetector.detectOptionalVersion(schemaNode, false).orElse(SpecVersion.VersionFlag.V7)
    val schema = JsonSchemaFactory.getInstance(version).getSchema(schemaNode, config)
    val data = try {
      parse(file)
    }
    catch (e: Exception) {
      val reason = ((e as? JsonProcessingException)?.originalMessage ?: e.message.orEmpty())
        .lines().map { it.trim() }.filter { it.isNotEmpty() && it != "^" }.joinToString(" ")
      return Result(provider.getName(), listOf(Problem("", "Cannot parse ${file.name}: $reason")))
    }
    val problems = schema.validate(data).map {
      val at = it.instanceLocation.toString()
      // An unexpected property is reported at the object; the pointer names the property itself.
      val pointer = if (it.type == "additionalProperties" && it.property != null) "$at/${it.property}" else at
      Problem(pointer, it.message.removePrefix("$at: "))
    }.sortedBy { it.pointer }
    return Result(provider.getName(), problems)
  }
}
