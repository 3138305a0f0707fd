/*
 * Declares a host-metrics source whose content type is always HostMetrics, sampling every 15
 * seconds by default. It checks that each named metric exists in HostMetricDefinitions and that
 * the interval is at least one second.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.interchange.collector.HostMetricDefinitions
import com.quavenor.interchange.types.ProcessMetrics
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.validation.ValidationNel

@ForCollector(collectorClass = classOf[InstalledCollector])
case class SystemStatsSource(
  override val base: SourceBaseProperties,
  interval: Long = 15.secondsAsMs,
  metrics: List[String] = List.empty,
  processMetrics: List[ProcessMetrics] = List.empty
) extends Source(base) {

  def this() = this(null)

  @Excluded
  override def contentType: Option[ContentType] = Some(ContentType(ContentTypeEnum.HostMetrics))

  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    val validMetrics = HostMetricDefinitions.allMetricDefinitions.map(definition => definition.name)
    // For example, if metrics is List("a","b") and only "a" is defined, the failure names "b".
    // Several unknown names are joined with commas.
    val invalidMetrics = metrics.filterNot(metric => validMetrics.contains(metric))
    (invalidMetrics.isEmpty orElse InvalidMetricNames(invalidMetrics.mkString(","))) +++
      (interval >= 1.secondsAsMs orElse InvalidScanInterval(interval))
  }
}
