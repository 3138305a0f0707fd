/*
 * Describes a Graphite-format source for the installed collector by adding a network protocol and
 * a port to the shared source properties. Validation checks only the port and reports a bad one as
 * InvalidPortNumber.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.validation.ValidationNel

@ForCollector(collectorClass = classOf[InstalledCollector])
case class GraphiteSource(override val base: SourceBaseProperties,
                          val protocol: fields.NetworkProtocol.NetworkProtocol,
                          val port: fields.Port) extends Source(base) {
  /**
   * The no-argument constructor leaves base and protocol null and sets the port to 0.
   */
  def this() = this(null, null, fields.Port(0))
  @Excluded
  override def contentType: Option[ContentType] = Some(ContentType(ContentTypeEnum.Graphite))

  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    port.isValid orElse InvalidPortNumber(port.toString)
  }
}
