/*
 * Describes a source tied to the installed collector, holding an interval that defaults to five
 * minutes in milliseconds and a list of WMI queries, which WMIQuery.validate alone checks.
 */
package com.quavenor.collector.canonical

import com.quavenor.interchange.types.WMIQuery
import com.quavenor.util.time.TimeConstants._

@ForCollector(classOf[InstalledCollector])
case class LocalWindowsPerfMonSource(override val base: SourceBaseProperties,
                                     interval: Long = 5.minutesAsMs,
                                     wmiQueries: List[WMIQuery] = List())
  extends Source(base) {
  /**
   * The no-argument constructor leaves base null, and interval and queries take their defaults.
   */
  def this() = this(null)
  @Excluded
  override def hostName: Option[String] = None

  @Excluded
  override protected def validateImpl = {
    WMIQuery.validate(wmiQueries)
  }
}
