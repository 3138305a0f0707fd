/*
 * Carries what forwarding needs beside the message: collector metadata, syslog and transparent
 * flags, a charset name, an optional source id, string fields and untyped rule parameters.
 */
package com.quavenor.collector.input

import java.nio.charset.Charset

import com.quavenor.interchange.collector.v1.CollectorMetadata
import com.quavenor.interchange.types._

/**
 * The charset default is the JVM default charset's name, read again for each instance built
 * without one.
 */
case class ForwarderMessageMetadata(collectorMetadata: CollectorMetadata,
                                    isSyslogForwarding: Boolean,
                                    isTransparentForwarding: Boolean = false,
                                    messageCharset: String = Charset.defaultCharset.toString,
                                    sourceId: Option[SourceId] = None,
                                    fields: Map[String, String] = Map.empty,
                                    forwardingRuleParameters: Map[String, Any] = Map.empty)
