/*
 * Declares a streaming-metrics source tied to a network protocol and port. It is valid only when
 * its content type is one of three metric formats and the port passes Port's own check.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.collector.canonical.fields.NetworkProtocol.NetworkProtocol
import com.quavenor.collector.canonical.fields.Port
import com.quavenor.util.validation.{Failure, ValidationNel}

@ForCollector(collectorClass = classOf[InstalledCollector])
case class StreamingMetricsSource(
  override val base: SourceBaseProperties,
  protocol: NetworkProtocol,
  port: Port) extends Source(base) {

  /**
   * The no-argument constructor leaves base and protocol null and uses Port(0).
   */
  def this() = this(null, null, Port(0))

  @Excluded
  override protected def contentTypeValidation: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    contentType match {
      case Some(content) =>
        (StreamingMetricsSource.streamingMetricTypes.contains(content.contentType)) orElse InvalidContentType(content.contentType)
      // A missing content type is rejected, not given a default.
      case None => Failure(InvalidContentType("Empty contentType for streaming metrics") :: Nil)
    }
  }

  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    (port.isValid orElse InvalidPortNumber(port.toString))
  }
}

object StreamingMetricsSource {
  val streamingMetricTypes = Set(ContentTypeEnum.Carbon2, ContentTypeEnum.Graphite, ContentTypeEnum.Prometheus)
}
