/*
 * Json4s serializers that map identifier wrappers and port numbers to JSON integers, and protocol,
 * service type and content type values to JSON strings. Each class pairs a deserializer, which
 * matches on the requested class together with the JSON node kind, with a serializer that unwraps
 * the value. Values in any other JSON shape aren't matched by these cases.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.fields.{NetworkProtocol, Port}
import com.quavenor.interchange.types.{CollectorId, DataForwardSinkId, SourceSchemaId}
import com.quavenor.collector.canonical.thirdparty.CollectionServiceType
import com.quavenor.collector.canonical.ContentType
import com.quavenor.interchange.types.SourceId
import org.json4s._

class SourceIdSerializer extends Serializer[SourceId] {
  /**
   * The capitalized name lets the pattern below compare against this class by equality instead of
   * binding a fresh variable.
   */
  val SourceIdClass = classOf[SourceId]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), SourceId] = {
    case (TypeInfo(SourceIdClass, _), value: JInt) =>
      // BigInt.toLong keeps only the low 64 bits, so integers outside the Long range come back
      // changed rather than failing.
      SourceId(value.num.toLong)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JInt] = {
    case sourceId: SourceId => JInt(sourceId.id)
  }
}

class PortSerializer extends Serializer[Port] {
  val PortClass = classOf[Port]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), Port] = {
    case (TypeInfo(PortClass, _), value: JInt) =>
      // Same narrowing as the identifiers, here to Int: a JSON integer above Int range wraps
      // instead of raising an error.
      Port(value.num.toInt)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JInt] = {
    case port: Port => JInt(port.port)
  }
}

class ProtocolSerializer extends Serializer[NetworkProtocol.NetworkProtocol] {
  val ProtocolClass = classOf[NetworkProtocol.NetworkProtocol]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), NetworkProtocol.Value] = {
    case (TypeInfo(ProtocolClass, _), value: JString) =>
      // Lowercasing makes reads case-insensitive, so "UDP", "Udp" and "udp" all give Udp. Any
      // other string throws a MatchError.
      value.s.toLowerCase match {
        case "udp" => NetworkProtocol.Udp
        case "tcp" => NetworkProtocol.Tcp
      }
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JString] = {
    // Writes the enumeration name in upper case, which the lowercase match above accepts again on
    // read.
    case value: NetworkProtocol.Value => JString(value.toString.toUpperCase)
  }
}

class CollectorIdSerializer extends Serializer[CollectorId] {
  val CollectorIdClass = classOf[CollectorId]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), CollectorId] = {
    case (TypeInfo(CollectorIdClass, _), value: JInt) =>
      CollectorId(value.num.toLong)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JInt] = {
    case collectorId: CollectorId => JInt(collectorId.id)
  }
}

class DataForwardSinkIdSerializer extends Serializer[DataForwardSinkId] {
  val DataForwardSinkIdClass = classOf[DataForwardSinkId]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), DataForwardSinkId] = {
    case (TypeInfo(DataForwardSinkIdClass, _), value: JInt) =>
      DataForwardSinkId(value.num.toLong)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JInt] = {
    case dataForwardSinkId: DataForwardSinkId => JInt(dataForwardSinkId.id)
  }
}

class SourceSchemaIdSerializer extends Serializer[SourceSchemaId] {
  val SourceSchemaIdClass = classOf[SourceSchemaId]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), SourceSchemaId] = {
    case (TypeInfo(SourceSchemaIdClass, _), value: JInt) =>
      SourceSchemaId(value.num.toLong)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JInt] = {
    case sourceSchemaId: SourceSchemaId => JInt(sourceSchemaId.id)
  }
}

class ServiceTypeSerializer extends Serializer[CollectionServiceType.CollectionServiceType] {
  val ServiceTypeClass = classOf[CollectionServiceType.CollectionServiceType]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), CollectionServiceType.Value] = {
    // Enumeration.withName needs the exact name, case included, and throws NoSuchElementException
    // for an unknown one.
    case (TypeInfo(ServiceTypeClass, _), value: JString) => CollectionServiceType.withName(value.s)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JString] = {
    // Writes the enumeration name unchanged, so the text that withName above reads back is the
    // same.
    case value: CollectionServiceType.Value => JString(value.toString)
  }
}

class ContentTypeSerializer extends Serializer[ContentType] {
  val ContentTypeClass = classOf[ContentType]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), ContentType] = {
    // The string is wrapped as given, with no check on its format.
    case (TypeInfo(ContentTypeClass, _), value: JString) => ContentType(value.s)
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JString] = {
    case value: ContentType => JString(value.contentType)
  }
}
