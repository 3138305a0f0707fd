/*
 * Converts forwarder messages, their metadata and input positions between Scala case classes and
 * generated Avro records, and encodes a whole message to and from Avro binary bytes. toByteArray
 * maps the Scala message through the toAvro overloads and encodes the result with the shared
 * writer. fromByteArray decodes a record with the shared reader and maps it back through the
 * fromAvro overloads. The reader and writer are built once for the record's class schema and
 * reused on every call.
 */
package com.quavenor.collector.input

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

import com.quavenor.avrox.util.{ChoosingDatumReader, ChoosingDatumWriter}
import com.quavenor.collector.blade.forwarding.ForwardingRuleProcessing
import com.quavenor.interchange.collector.v1.{ForwarderMessageMetadataAvro, InputPositionAvro, MessageForForwarderWithPositionAvro}
import com.quavenor.interchange.types.SourceId
import org.apache.avro.io.{DatumReader, DatumWriter, DecoderFactory, EncoderFactory}
import org.json4s.DefaultFormats
import org.json4s.native.{JsonMethods, Serialization}

import scala.jdk.CollectionConverters._

object MessageForForwarderAvroConverters {
  private val writer: DatumWriter[MessageForForwarderWithPositionAvro] =
    ChoosingDatumWriter.fastSpecificMigration(MessageForForwarderWithPositionAvro.getClassSchema)

  private val reader: DatumReader[MessageForForwarderWithPositionAvro] =
    ChoosingDatumReader.fastSpecificMigration(MessageForForwarderWithPositionAvro.getClassSchema)

  def fromAvro(metadataAvro: ForwarderMessageMetadataAvro): ForwarderMessageMetadata = {
    // A null fields map becomes empty, and each Avro key and value (a CharSequence) is turned into
    // a String.
    val fields = Option(metadataAvro.getFields).map(_.asScala.map(entry => (entry._1.toString, entry._2.toString))).getOrElse(Map.empty)

    implicit val formats = DefaultFormats
    // Rule parameters are stored as a JSON text: when absent they give an empty map, otherwise
    // json4s parses them into Map[String, Any], so "{}" gives Map.empty.
    val forwardingRuleParameters = Option(metadataAvro.getForwardingRuleParameters)
      .map(_.toString)
      .map(parameters => JsonMethods.parse(parameters).extract[Map[String, Any]])
      .getOrElse(Map.empty)

    // A missing charset falls back to the JVM default charset name, and a missing source id
    // becomes None.
    ForwarderMessageMetadata(
      metadataAvro.getCollectorMetadata,
      metadataAvro.getIsSyslogForwarding,
      metadataAvro.getIsTransparentForwarding,
      Option(metadataAvro.getMessageCharset).map(_.toString).getOrElse(Charset.defaultCharset().toString),
      Option(metadataAvro.getSourceId).map(id => SourceId(id)),
      fields.toMap,
      forwardingRuleParameters
    )
  }

  def toAvro(metadata: ForwarderMessageMetadata): ForwarderMessageMetadataAvro = {
    val forwarderMessageMetadataAvro = new ForwarderMessageMetadataAvro()

    forwarderMessageMetadataAvro.setCollectorMetadata(metadata.collectorMetadata)
    forwarderMessageMetadataAvro.setIsSyslogForwarding(metadata.isSyslogForwarding)
    forwarderMessageMetadataAvro.setIsTransparentForwarding(metadata.isTransparentForwarding)
    forwarderMessageMetadataAvro.setMessageCharset(metadata.messageCharset)
    // The source id is set only when present; otherwise the record keeps its default.
    metadata.sourceId.foreach(sourceId => forwarderMessageMetadataAvro.setSourceId(sourceId.id))
    // Entries are cast to CharSequence so the map's type matches the Avro setter.
    forwarderMessageMetadataAvro.setFields(metadata.fields.map(entry => (entry._1.asInstanceOf[CharSequence], entry._2.asInstanceOf[CharSequence])).asJava)

    implicit val formats = DefaultFormats
    // Parameters are written as JSON text, the form fromAvro parses back; an empty map is written
    // as "{}".
    forwarderMessageMetadataAvro.setForwardingRuleParameters(Serialization.write(metadata.forwardingRuleParameters))

    forwarderMessageMetadataAvro
  }

  def fromAvro(inputPositionAvro: InputPositionAvro): InputPosition = {
    // The third InputPosition field is always None because the Avro record carries only the id and
    // the position.
    InputPosition(inputPositionAvro.getInputId.toString, inputPositionAvro.getPosition.toString, None)
  }

  def toAvro(inputPosition: InputPosition): InputPositionAvro = {
    val inputPositionAvro = new InputPositionAvro()
    inputPositionAvro.setInputId(inputPosition.inputId)
    inputPositionAvro.setPosition(inputPosition.position)

    inputPositionAvro
  }

  /**
   * A null metadata record stays null, and a null position becomes None.
   */
  def fromAvro(messageForForwarderWithPositionAvro: MessageForForwarderWithPositionAvro): MessageForForwarderWithPosition = {
    import ForwardingRuleProcessing._

    MessageForForwarderWithPosition(
      message = messageForForwarderWithPositionAvro.getMessage.toString,
      metadata = Option(messageForForwarderWithPositionAvro.getMetadata).map(fromAvro).orNull,
      position = Option(messageForForwarderWithPositionAvro.getPosition).map(fromAvro)
    )
  }

  def toAvro(messageForForwarderWithPosition: MessageForForwarderWithPosition): MessageForForwarderWithPositionAvro = {
    val messageForForwarderWithPositionAvro = new MessageForForwarderWithPositionAvro()

    messageForForwarderWithPositionAvro.setMessage(messageForForwarderWithPosition.message.toString)
    messageForForwarderWithPositionAvro.setMetadata(
      Option(messageForForwarderWithPosition.metadata).map(toAvro).orNull
    )

    // None, or anything other than Some, leaves the record's position null.
    messageForForwarderWithPositionAvro.setPosition(messageForForwarderWithPosition.position match {
      case Some(inputPosition: InputPosition) => toAvro(inputPosition)
      case _ => null
    })

    messageForForwarderWithPositionAvro
  }

  def toByteArray(messageForForwarderWithPosition: MessageForForwarderWithPosition): Array[Byte] = {
    val out = new ByteArrayOutputStream(256)

    // The direct encoder writes straight into out without buffering, so the bytes are complete
    // once write returns.
    val encoder = EncoderFactory.get.directBinaryEncoder(out, null)
    writer.write(toAvro(messageForForwarderWithPosition), encoder)

    out.toByteArray
  }

  def fromByteArray(byteArray: Array[Byte]): MessageForForwarderWithPosition = {
    val decoder = DecoderFactory.get.binaryDecoder(byteArray, null)
    // Passing null as the reuse argument makes the reader allocate a fresh record for every call.
    fromAvro(reader.read(null, decoder))
  }
}
