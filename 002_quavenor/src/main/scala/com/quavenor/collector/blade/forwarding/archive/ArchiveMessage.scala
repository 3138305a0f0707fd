/*
 * Builds a Jackson-serializable archive record from a forwarder message, copying the collector
 * name, host, category, fields and message text while stamping a fresh random id and the current
 * time.
 */
package com.quavenor.collector.blade.forwarding.archive

import java.time.Instant
import java.util.UUID

import com.fasterxml.jackson.annotation.JsonProperty
import com.quavenor.collector.input.MessageForForwarderWithPosition

import scala.jdk.CollectionConverters._

/**
 * The id is written as the JSON property "_id"; fields stay a java.util.Map so Jackson can
 * serialize it directly.
 */
case class ArchiveMessage(@JsonProperty("_id") id: String,
                          date: String,
                          sourceName: String,
                          sourceHost: String,
                          sourceCategory: String,
                          fields: java.util.Map[String, String],
                          message: String)

object ArchiveMessage {
  def apply(messageForForwarderWithPosition: MessageForForwarderWithPosition): ArchiveMessage = {
    // Each call makes a new UUID and timestamp, so converting the same input twice gives unequal
    // records; the date is the ISO-8601 UTC text from Instant.toString.
    ArchiveMessage(
      UUID.randomUUID().toString,
      Instant.now().toString,
      messageForForwarderWithPosition.metadata.collectorMetadata.getName.toString,
      messageForForwarderWithPosition.metadata.collectorMetadata.getHost.toString,
      messageForForwarderWithPosition.metadata.collectorMetadata.getCategory.toString,
      messageForForwarderWithPosition.metadata.fields.asJava,
      messageForForwarderWithPosition.message.toString
    )
  }
}
