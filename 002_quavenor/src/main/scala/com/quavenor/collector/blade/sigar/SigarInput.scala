/*
 * Samples host metrics at a fixed interval through one native Sigar handle and sends each
 * datapoint into the pipeline. safeRun loops while running, has each gatherer collect and pass
 * datapoints to processData, then sleeps for whatever remains of the interval. All gatherers share
 * the one Sigar instance, and five of them consult filter to pick metric names. When enabled by
 * collector properties, null datapoints are counted and dropped rather than sent.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.collector.input.MetricDatapointInput
import com.quavenor.receiver.metrics.MetricDatapoint
import com.quavenor.util.time.TimeSource
import org.hyperic.sigar.Sigar
import com.quavenor.collector.blade.Blade
import com.quavenor.util.collector.MediaType
import com.quavenor.interchange.types.ProcessMetrics
import com.quavenor.interchange.collector.HostMetrics._

class SigarInput(override val blade: Blade,
                 val interval: Long,
                 val metrics: Set[String],
                 val processes: List[ProcessMetrics]) extends MetricDatapointInput with TimeSource {

  val sigar = new Sigar
  
  val skipNullSigarInputMaxCounter = com.quavenor.collector.CollectorProperties.SkipNullSigarInputCounter.get
  /**
   * Counts every null datapoint skipped since creation, and is checked against the maximum in
   * processData.
   */
  var skipNullSigarInputCounter = 0

  override val preInterruptOnStop = true

  val gatherers: List[SigarMetricGatherer] = {
    List(
      new SystemMetricsCPUGatherer(sigar, filter),
      new SystemMetricsMemoryGatherer(sigar, filter),
      new SystemMetricsNetstatGatherer(sigar, filter),
      new SystemMetricsNetworkStatsGatherer(sigar, filter),
      new SystemMetricsDiskStatsGatherer(sigar, filter),
      new SystemMetricsProcessStatsGatherer(sigar, new ProcessResolver(processes))
    )
  }

  @inline
  private[sigar] def filter(metric: String) = !denylistedMetrics.contains(metric) && (metrics.isEmpty || metrics.contains(metric))

  private[sigar] def denylistedMetrics: Set[String] =
    // On Windows these four names are always rejected, whatever metrics asks for.
    if (MediaType.isWindows) {
      Set(CpuLoadAvg1, CpuLoadAvg5, CpuLoadAvg15, DiskInodesAvailable).map(_.name)
    } else {
      Set.empty
    }

  override def start: Unit = super.start

  override def stop: Unit = super.stop

  override def safeRun: Unit = {
    while (running) {
      try {
        val startTime = now

        gatherers.foreach(g => {
          try {
            // A failure in one gatherer is logged, and the remaining gatherers still run in the
            // same cycle.
            g.gatherData(processData)
          } catch {
            case e: Exception =>
              error(e, "Problem gathering metric data from " + g.getClass.getCanonicalName)
            // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own case
            // to keep the loop alive.
            case ex: UnsatisfiedLinkError =>
              warn("SIGAR unavailable. Not collecting metrics")
          }
        })

        // With interval 10000, a 1500ms pass sleeps 8500ms, while a 12000ms pass warns and starts
        // the next cycle at once.
        val sleepTime = interval - (now - startTime)

        if (sleepTime > 0) {
          debug(s"Metric gathering sleeping for ${sleepTime}ms")

          sleep(sleepTime)
        } else {
          warn(s"Metric gathering exceeded interval of ${interval}ms (took ${now - startTime}ms")
        }
      } catch {
        case e: Exception => error(e, "Problem gathering metric data")
      }
    }
  }

  // Equal settings make an equal input, so a configuration that changes none of them keeps the running input.
  override def equals(that: Any): Boolean = that match {
    case that: SigarInput => (interval, metrics, processes) == ((that.interval, that.metrics, that.processes))
    case _ => false
  }

  override def hashCode(): Int = (interval, metrics, processes).hashCode

  override def name = "HostMetrics"

  override def metaName = blade.name

  override def category = "host_metrics"

  def processData(data: MetricDatapoint) {
    try {
      // When the feature is disabled, null data goes to the pipeline like any other datapoint.
      if (com.quavenor.collector.CollectorProperties.SkipNullSigarInputEnabled.get && data == null) {
        skipNullSigarInputCounter += 1

        // With a maximum of 3, the third null and every null after it throws, and the catch below
        // logs that as a warning.
        if (skipNullSigarInputCounter >= skipNullSigarInputMaxCounter) {
          val exception = new Exception(s"Skipped null data in sigar Input for $skipNullSigarInputMaxCounter times. Throwing exception.")
          throw exception
        }
      } else {
        pipeline << data
      }
    } catch {
      case e: Exception => warn(e, "Failed to send host metric data down pipeline")
    }
  }
}
