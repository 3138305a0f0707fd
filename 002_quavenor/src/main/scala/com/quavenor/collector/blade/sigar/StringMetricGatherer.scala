/*
 * Defines gatherers that hand each collected item to a caller-supplied callback, producing either
 * strings or metric datapoints, with the Sigar-based ones taking a Sigar instance when built.
 * HostMetricConversion turns a metric definition and value into a timestamped datapoint, and its
 * Option variants drop metrics whose name fails a filter.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.interchange.collector.MetricDefinition
import com.quavenor.receiver.metrics.MetricDatapoint
import com.quavenor.util.collector.MediaType
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import org.hyperic.sigar.Sigar

trait MetricGatherer[T] extends Logging {

  /**
   * Returns Unit, so results reach the caller only through process.
   */
  def gatherData(process: T => Unit): Unit

  def isWindows: Boolean = MediaType.isWindows
}

abstract class GenericStringGatherer extends MetricGatherer[String] {
  override def gatherData(process: String => Unit): Unit
}

abstract class SigarStringGatherer(sigar: Sigar) extends MetricGatherer[String] {
  override def gatherData(process: String => Unit): Unit
}

abstract class SigarMetricGatherer(sigar: Sigar) extends MetricGatherer[MetricDatapoint] {
  override def gatherData(process: MetricDatapoint => Unit): Unit
}

trait HostMetricConversion extends TimeSource {

  def filter: String => Boolean

  /**
   * Because value is by-name, a rejected metric never evaluates it, so an expensive reading is
   * skipped.
   */
  def asMetricDatapointOption(metric: MetricDefinition,
                              value: => Double,
                              dimensions: Map[String, String] = Map.empty,
                              metadata: Map[String, String] = Map.empty): Option[MetricDatapoint] = // scalastyle:ignore
    if (filter(metric.name)) Some(asMetricDatapoint(metric, value, dimensions, metadata)) else None

  /**
   * Uses the passed filter in place of the member one and has no defaults.
   */
  def asMetricDatapointOption(metric: MetricDefinition,
                              filter: String => Boolean,
                              value: => Double,
                              dimensions: Map[String, String],
                              metadata: Map[String, String]): Option[MetricDatapoint] = if (filter(metric.name)) { // scalastyle:ignore
    Some(asMetricDatapoint(metric, value, dimensions, metadata))
  } else None

  def asMetricDatapoint(metric: MetricDefinition,
                        value: Double,
                        dimensions: Map[String, String] = Map.empty,
                        metadata: Map[String, String] = Map.empty): MetricDatapoint = {
    // The timestamp comes from now() at build time, and the value is always wrapped in Some.
    MetricDatapoint(now(), Some(value), metric.units, metric.name, dimensions, metadata)
  }

}
