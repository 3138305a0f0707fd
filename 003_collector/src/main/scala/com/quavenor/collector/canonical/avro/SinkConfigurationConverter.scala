/*
 * Turns Avro data-forward sink configurations into a set of collector Sink objects. Each entry's
 * configuration string is parsed as JSON and validated by JsonDataForwardSinkSerializer, then
 * mapped by its subtype to a Syslog, HCP, REST or archive Sink. An entry that fails validation, or
 * has an unsupported subtype, makes the whole conversion throw.
 */
package com.quavenor.collector.canonical.avro

import com.quavenor.collector.blade.forwarding.{GenericArchiveSink, GenericRestSink, HcpSink, Sink, SyslogSink}
import com.quavenor.collector.canonical.fields.{NetworkProtocol => CollectorNetworkProtocol}
import com.quavenor.collector.canonical.json.JsonDataForwardSinkSerializer
import com.quavenor.collector.canonical.{ArchiveDataForwardSink, HitachiDataForwardSink, RestAPIDataForwardSink, SyslogDataForwardSink, DataForwardSink => CollectorDataForwardSink}
import com.quavenor.interchange.collector.v1.{DataForwardSinkConfiguration => AvroDataForwardSinkConfiguration}
import com.quavenor.util.validation.Success
import org.json4s.JObject
import org.json4s.native.JsonMethods.parse

import scala.collection.mutable.Buffer
import scala.jdk.CollectionConverters._

object SinkConfigurationConverter {

  private val jsonSerializer = new JsonDataForwardSinkSerializer

  private def toDataForwardSinks(avroSinks: java.util.List[AvroDataForwardSinkConfiguration]): Buffer[CollectorDataForwardSink] = {
    // One invalid entry aborts the whole list instead of being skipped.
    avroSinks.asScala.map(x => toDataForwardSinkOpt(x).getOrElse(throw new IllegalArgumentException(s"The receiver message contains invalid data forward sink")))
  }

  private def toDataForwardSinkOpt(avroSink: AvroDataForwardSinkConfiguration): Option[CollectorDataForwardSink] = {
    // The cast throws ClassCastException when the JSON text is not an object.
    val json = parse(avroSink.getConfiguration.toString).asInstanceOf[JObject]
    val validatedSink = jsonSerializer.deserialize(json)

    validatedSink match {
      case Success(collectorSink) =>
        Some(collectorSink)
      case _ =>
        None
    }
  }

  private def toCollectorSink(sink: CollectorDataForwardSink): Sink =
    sink match {
      case x: SyslogDataForwardSink =>
        // Protocol is upper-cased before the Enumeration lookup, so "udp" matches UDP while an
        // unknown name throws NoSuchElementException; a non-numeric port throws
        // NumberFormatException.
        SyslogSink(x.id, x.sinkName, CollectorNetworkProtocol.withName(x.protocol.toUpperCase), x.host, x.port.toInt, Some(x.token))
      case x: HitachiDataForwardSink =>
        HcpSink(x.id, x.sinkName, x.url, x.objectId, x.username, x.password)
      case x: RestAPIDataForwardSink =>
        GenericRestSink(x.id, x.sinkName, x.url, x.objectId, x.username, x.password)
      case x: ArchiveDataForwardSink =>
        GenericArchiveSink(x.id, x.sinkName, x.thirdPartyRef)
      case x =>
        throw new IllegalArgumentException(s"The sink type ${x.getClass} is not supported")
    }

  def toCollectorSinks(avroSinks: java.util.List[AvroDataForwardSinkConfiguration]): Set[Sink] = {
    // Equal sinks collapse in toSet before they are converted.
    val dataForwardSinks = toDataForwardSinks(avroSinks).toSet
    dataForwardSinks.map(toCollectorSink(_))
  }

}
