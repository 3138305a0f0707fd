/*
 * Reads one Sigar memory snapshot and passes each resulting datapoint to the caller's callback,
 * with one call per metric.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.interchange.collector.HostMetrics._
import com.quavenor.receiver.metrics.MetricDatapoint
import org.hyperic.sigar.Sigar

class SystemMetricsMemoryGatherer(sigar: Sigar, val filter: String => Boolean) extends SigarMetricGatherer(sigar) with HostMetricConversion {

  def gatherData(process: (MetricDatapoint) => Unit): Unit = {
    val sigarMem = sigar.getMem

    // Each conversion yields an optional datapoint and flatten drops the empty ones, so process
    // may run fewer than eight times; physical RAM comes in megabytes and is scaled to bytes, so
    // 2048 becomes 2147483648.
    val metrics: List[MetricDatapoint] = List(
      asMetricDatapointOption(MemTotal, sigarMem.getTotal),
      asMetricDatapointOption(MemUsed, sigarMem.getUsed),
      asMetricDatapointOption(MemFree, sigarMem.getFree),
      asMetricDatapointOption(MemActualFree, sigarMem.getActualFree),
      asMetricDatapointOption(MemActualUsed, sigarMem.getActualUsed),
      asMetricDatapointOption(MemUsedPercent, sigarMem.getUsedPercent),
      asMetricDatapointOption(MemFreePercent, sigarMem.getFreePercent),
      asMetricDatapointOption(MemPhysicalRam, sigarMem.getRam() * 1024L * 1024L) // getRam returns MBs
    ).flatten

    metrics foreach process
  }
}
