/*
 * Turns each batch of positioned log records from a LogInput into one MessageGroup of
 * CollectorMessage wrappers and sends it on. process maps every record through createMessage,
 * which fills time, a plain UTF8 payload, metadata and fields from the input, then overlays the
 * record's own metadata, fields and timestamp. getFieldsAvro supplies the input's fields, or an
 * empty map if fetching them throws.
 */
package com.quavenor.collector.input.processor

import java.nio.ByteBuffer
import java.util.Collections

import com.quavenor.collector.CollectorBaseProperties
import com.quavenor.collector.input.{CollectorMessageWrapper, LogInput, MessageWithPosition, MessageGroup}
import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.log.Logging
import com.quavenor.util.{Util}
import com.quavenor.util.pipeline.{Processor, Wire}
import org.apache.avro.util.Utf8

import scala.jdk.CollectionConverters._

class LogToMessageConverter[T](input: LogInput[T])
  extends Processor[List[MessageWithPosition[T]], MessageGroup]
    with Logging {

  /**
   * Read once per converter; when true, createMessage logs the source and both metadata values for
   * every record.
   */
  val isCategoryDebuggingEnabled: Boolean = CollectorBaseProperties.useDebugLogMessageConverter.get

  private def getFieldsAvro(data: T): java.util.Map[CharSequence, CharSequence] = {
    try {
      input.fields(Some(data)).asJava.asInstanceOf[java.util.Map[CharSequence, CharSequence]]
    } catch {
      case ex: Exception =>
        error(ex, "Unable to cast scala string map to java charseq map")
        Collections.emptyMap()
    }
  }

  override def process(in: Wire[List[MessageWithPosition[T]]],
               group: List[MessageWithPosition[T]],
               outs: Seq[Wire[MessageGroup]]): Unit = {
    // One group is sent per incoming list, keeping the list's order; an empty list yields an empty
    // group.
    send(new MessageGroup(group.map(createMessage)))
  }

  protected def createMessage(s: MessageWithPosition[T]): CollectorMessageWrapper = {
    val message = new CollectorMessage()
    message.setMessageTime(input.getTimestamp(s.message))
    message.setFormat(new Utf8("plain"))
    message.setEncoding(new Utf8("UTF8"))

    // Payload size counts bytes, not characters, so "é" gives 2.
    val bytes = input.getLogLine(s.message).getBytes("UTF8")
    message.setPayloadSize(bytes.length)
    message.setPayload(ByteBuffer.wrap(bytes))

    val inputMetadata = input.metaData(s.message)

    if (isCategoryDebuggingEnabled) {
      info(s"source=${new SourceId(input.blade.id)} inputmetadata=${inputMetadata.toString} s.metadata=${s.metadata.toString}")
    }

    // Non-empty values from the message's own metadata take precedence over the input's
    s.metadata match {
      case Some(metadata) =>
        // A record name of "" or null keeps the input's name, while "app" replaces it; the input's
        // metadata object is changed in place.
        val name = Option(metadata.getName).map(_.toString).filterNot(_.isEmpty).getOrElse(inputMetadata.getName)
        val host = Option(metadata.getHost).map(_.toString).filterNot(_.isEmpty).getOrElse(inputMetadata.getHost)
        val category = Option(metadata.getCategory).map(_.toString).filterNot(_.isEmpty).getOrElse(inputMetadata.getCategory)
        inputMetadata.setName(name)
        inputMetadata.setHost(host)
        inputMetadata.setCategory(category)
      case _ => Util.noop
    }
    message.setMetadata(inputMetadata)

    val fieldsAvro = getFieldsAvro(s.message)
    val avroFields = if (s.fields.nonEmpty) {
      val map = new java.util.HashMap[CharSequence, CharSequence]()
      map.putAll(s.fields.asJava)
      // Input fields are added last, so on a shared key they win over the record's fields.
      map.putAll(fieldsAvro)
      map
    } else {
      fieldsAvro
    }
    message.setFields(avroFields)

    // A record timestamp, when present, replaces the one taken from input.getTimestamp.
    s.timeStamp.foreach(message.setMessageTime(_))

    // The flag looks only at the input's fields, so record-level fields never change it.
    CollectorMessageWrapper(message, s.position, containsStaticFieldsOnly = fieldsAvro.isEmpty)
  }
}
