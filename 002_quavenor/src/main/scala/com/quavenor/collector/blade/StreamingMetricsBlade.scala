/*
 * Builds the network input that receives metric lines for a blade whose content type is Graphite,
 * Carbon2 or Prometheus. Settings come from a string map through parse or from a JSON node through
 * localParse. Both overwrite the shared mutable fields and then choose the input class from the
 * blade's content type. Defaults read streaming.metrics.* properties, falling back to graphite.*
 * and then to tcp, 2003 and UTF-8. toConfiguration writes the current fields back, so it reflects
 * whichever parse ran last.
 */
package com.quavenor.collector.blade

import com.fasterxml.jackson.databind.JsonNode
import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.CollectorProperties.StreamingMetricsHostName
import com.quavenor.collector.canonical.BladeType
import com.quavenor.collector.canonical.{ContentType, ContentTypeEnum}
import com.quavenor.collector.input.syslog.{Carbon2EventInput, GraphiteEventInput, MetricEventInput, PrometheusEventInput}

import scala.collection.mutable

/**
 * This blade reads in metrics in the carbon2, graphite, or Prometheus format.
 */
class StreamingMetricsBlade(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler) with DynamicProperties with ServerEventFilterables  {
  override def bladeType: BladeType.Value = BladeType.METRIC

  /**
   * The inner graphite.* property is read once at construction and becomes the default of the
   * outer one; calling .get stores a fixed value, so later property changes do not reach these
   * fields.
   */
  val DefaultProtocol = dynamicStringProperty("streaming.metrics.protocol", dynamicStringProperty("graphite.protocol", "tcp").get).get
  val DefaultPort = dynamicIntProperty("streaming.metrics.port", dynamicIntProperty("graphite.port", 2003).get).get
  val DefaultEncoding = dynamicStringProperty("streaming.metrics.encoding", dynamicStringProperty("graphite.encoding", "UTF-8").get).get

  var protocol = DefaultProtocol
  var hostOption : Option[String] = Option(StreamingMetricsHostName.get)
  var port: Int = DefaultPort
  var encoding: String = DefaultEncoding

  override val stopPriority = 100

  def parse(configuration: Map[String, String]) = {
    protocol = configuration.getOrElse("protocol", DefaultProtocol)
    // getOrElse only covers a missing key, so an explicit empty string is reset here to the
    // default.
    if (protocol == "") protocol = DefaultProtocol
    // toInt throws NumberFormatException on a non-numeric port: "2004" becomes 2004, while "abc"
    // fails the parse.
    port = configuration.getOrElse("port", DefaultPort.toString()).toInt
    // A missing host falls back to the value taken from StreamingMetricsHostName.
    hostOption = Option(configuration.getOrElse("host", StreamingMetricsHostName.get))
    encoding = configuration.getOrElse("encoding", DefaultEncoding)
    if (encoding == "") encoding = DefaultEncoding
    if (encoding != encoding) encoding = encoding

    getStreamingMetricsEventInput()
  }

  def localParse(configuration: JsonNode): List[MetricEventInput] = {
    // Every field is taken from the JSON with no defaults, and hostOption keeps whatever value it
    // held before.
    protocol = configuration.get("protocol").textValue()
    port = configuration.get("port").intValue()
    encoding = configuration.get("encoding").textValue()
    if (encoding != encoding) encoding = encoding

    getStreamingMetricsEventInput()
  }

  private def getStreamingMetricsEventInput(): List[MetricEventInput] = {
    // Any other or absent content type logs a warning and returns an empty list, so no input is
    // created.
    contentType match {
      case Some(ContentType(ContentTypeEnum.Graphite)) =>
          List(new GraphiteEventInput(this, protocol, hostOption, port, encoding))
      case Some(ContentType(ContentTypeEnum.Carbon2)) =>
        List(new Carbon2EventInput(this, protocol, hostOption, port, encoding))
      case Some(ContentType(ContentTypeEnum.Prometheus)) =>
        List(new PrometheusEventInput(this, protocol, hostOption, port, encoding))
      case _ =>
        warn("Incorrect contentType for streaming metrics")
        List()
    }
  }

  /**
   * Host is not written back; only protocol, port and encoding are added to the base
   * configuration.
   */
  override def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration
    bladeObject.put("protocol", protocol)
    bladeObject.put("port", port)
    bladeObject.put("encoding", encoding)
    bladeObject
  }
}
