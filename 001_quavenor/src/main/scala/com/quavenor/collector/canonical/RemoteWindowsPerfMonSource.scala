/*
 * Configuration record for a source on an installed collector, holding a domain, remote hosts, one
 * user and password, an interval that defaults to five minutes in milliseconds, and WMI queries;
 * validation checks only the queries.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.time.TimeConstants._
import com.quavenor.interchange.types.WMIQuery
import com.quavenor.util.validation.ValidationNel

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[InstalledCollector])
case class RemoteWindowsPerfMonSource(override val base: SourceBaseProperties,
                                      domain: String,
                                      remoteHosts: Set[String],
                                      remoteUser: String,
                                      @(Password @field) remotePassword: String,
                                      interval: Long = 5.minutesAsMs,
                                      wmiQueries: List[WMIQuery] = List.empty) extends Source(base) {
  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    WMIQuery.validate(wmiQueries)
  }

  /**
   * The no-argument form leaves base, domain, hosts, user and password null, while the interval
   * and query list keep their defaults.
   */
  def this() = this(null, null, null, null, null)
}
