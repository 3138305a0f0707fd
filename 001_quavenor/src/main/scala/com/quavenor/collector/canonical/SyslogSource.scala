/*
 * Declares a syslog source listening on a protocol and port. Beyond the base Source checks, the
 * port check is its only validation.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.collector.canonical.fields.NetworkProtocol.NetworkProtocol
import com.quavenor.collector.canonical.fields.Port
import com.quavenor.util.validation.ValidationNel

@ForCollector(collectorClass = classOf[InstalledCollector])
case class SyslogSource(
  override val base: SourceBaseProperties,
  protocol: NetworkProtocol,
  port: Port
) extends Source(base) {

  /**
   * Same placeholder pattern as the full constructor, with null base and protocol and Port(0).
   */
  def this() = this(null, null, Port(0))

  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    (port.isValid orElse InvalidPortNumber(port.toString))
  }
}
