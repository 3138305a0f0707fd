package com.quavenor.schema

import com.netflix.config.scala.DynamicProperties
import com.quavenor.interchange.types.SourceSchemaId
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource

import scala.util.Random

/**
  *
  * @param id           Schema id.
  * @param version      Version.
  * @param createdAt    Creation timestamp.
  * @param modifiedAt   Last modification timestamp.
  * @param sourceType   Source Type.
  * @param imageTag     Docker Image Tag
  * @param imageDigest  Docker Image Digest.
  * @param repository    Docker Image Repository
  * @param description   Description of the source.
  * @param schema       JSON Schema.
  * @param manifest     Manifest.
  */
case class SourceSchema(id: Option[SourceSchemaId] = None,
                        version: Long = 0,
                        createdAt: Long = 0,
                        modifiedAt: Long = 0,
                        sourceType: String,
                        imageTag: String,
                        imageDigest: String,
                        repository: String,
                        description: Option[String] = None,
                        schema: String,
                        manifest: Option[String]) {}

object SourceSchema extends TimeSource with DynamicProperties with Logging {

  def exampleSchema(sourceType: String = "Demo",
                    id: Long = 1,
                    schema: Option[String] = None,
                    imageTagOpt: Option[String] = None) = {
    // Without an explicit tag, this yields "<now>.d.d" with two random digits, for example
    // "<now>.3.7".
    def imageTag = imageTagOpt.getOrElse(s"${now}.${Random.nextInt(10)}.${Random.nextInt(10)}")
    SourceSchema(Some(SourceSchemaId(id)),
      0,
      0,
      0,
      sourceType,
      s"$imageTag",
      "sha256:xxx",
      "registry/repository",
      Some("some description"),
      schema.getOrElse("""{"type":"object","required":["message","intervalSec"],"properties":{"message":{"type":"string","maxLength":1024},"intervalSec":{"type":"number","maximum":3600},"includeTimestamp":{"type":"boolean","default":false}}}"""),
      Some("some manifest"))
  }

  // Maps a source type to a comma-separated list of schema versions; "all" matches every version
  val sqsSchemaTypesAndVersionsProperty = dynamicStringMapProperty("source.schema.sqs.schemas", Map())

  val universalSourceSqsDebugLogging = dynamicBooleanProperty("universal.source.sqs.debug.enabled", false)

  def isSqsSchema(schemaType: String, schemaVersion: String): Boolean = {
    // The map is read once here so the lookup and the debug log use the same value, even if the
    // property changes during the call.
    val sqsSchemaTypesAndVersions = sqsSchemaTypesAndVersionsProperty.get
    // A type missing from the map yields no versions, so it only matches through the "all" entry
    // if one is listed. Entries are trimmed, so "1, 2" matches "2", but the comparison is exact
    // text, so "1.0" does not match "1".
    val validSchemaVersions = sqsSchemaTypesAndVersions.getOrElse(schemaType, "").split(",").map(_.trim).toList
    if (universalSourceSqsDebugLogging.get) info(s"universalSourceSqsDebugLogging: validSchemaVersions: $validSchemaVersions, condition 1: ${validSchemaVersions.contains(schemaVersion)} " +
      s" condition 2: ${validSchemaVersions.contains("all")}")
    // "all" accepts any version of the type, even versions not listed.
    validSchemaVersions.contains(schemaVersion) || validSchemaVersions.contains("all")
  }
}
