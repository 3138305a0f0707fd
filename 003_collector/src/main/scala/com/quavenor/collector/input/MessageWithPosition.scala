/*
 * Generic holder for a message with optional position, string fields, timestamp and collector
 * metadata, all empty by default.
 */
package com.quavenor.collector.input

import com.quavenor.interchange.collector.v1.CollectorMetadata

case class MessageWithPosition[T](message: T,
                                  position: Option[InputPosition] = None,
                                  fields: Map[String, String] = Map.empty,
                                  timeStamp: Option[Long] = None,
                                  metadata: Option[CollectorMetadata] = None)
