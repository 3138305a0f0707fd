/*
 * Samples CPU utilisation and load averages through Sigar and passes them to a caller-supplied
 * callback in one of two shapes: a single comma-joined text line, or one datapoint per metric.
 * Both gatherers read the CPU percentages once per call, scale Sigar's fractions to percent,
 * derive total as 100 minus idle, and use zero load averages when isWindows holds.
 */
package com.quavenor.collector.blade.sigar

import org.hyperic.sigar.Sigar
import com.quavenor.interchange.collector.HostMetrics
import com.quavenor.receiver.metrics.MetricDatapoint

case class SystemCPUGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {

  override def gatherData(process: String => Unit) = {

    val sigarCPU = sigar.getCpuPerc()
    // Zeros stand in for load averages when isWindows holds, so indices 0 to 2 below always exist.
    val loadAverages = if (isWindows) Array(0d, 0d, 0d) else sigar.getLoadAverage()

    // Total is derived from idle, e.g. an idle fraction of 0.25 gives idle 25 and total 75.
    val metrics = List(
      formatMetricOutput(idleCPU, sigarCPU.getIdle() * 100),
      formatMetricOutput(userCPU, sigarCPU.getUser() * 100),
      formatMetricOutput(systemCPU, sigarCPU.getSys() * 100),
      formatMetricOutput(stolenCPU, sigarCPU.getStolen() * 100),
      formatMetricOutput(ioWait, sigarCPU.getWait() * 100),
      formatMetricOutput(oneMinLoadAvg, loadAverages(0)),
      formatMetricOutput(fiveMinLoadAvg, loadAverages(1)),
      formatMetricOutput(fifteenMinLoadAvg, loadAverages(2)),
      formatMetricOutput(totalCPU, 100.0 - sigarCPU.getIdle()*100)
    )

    // The whole sample reaches process in a single call, with cpuPercentages before the joined
    // metrics.
    process(cpuPercentages + metrics.mkString(", "))
  }
}


class SystemMetricsCPUGatherer(sigar: Sigar,
                               val filter: String => Boolean) extends SigarMetricGatherer(sigar) with HostMetricConversion {

  override def gatherData(process: (MetricDatapoint) => Unit): Unit = {
    val sigarCPU = sigar.getCpuPerc()
    val loadAverages = if (isWindows) Array(0d, 0d, 0d) else sigar.getLoadAverage()

    // Each entry is an Option from asMetricDatapointOption, so some metrics may yield no
    // datapoint.
    val metrics = List(
      asMetricDatapointOption(HostMetrics.CpuUser, sigarCPU.getUser * 100),
      asMetricDatapointOption(HostMetrics.CpuSys, sigarCPU.getSys() * 100),
      asMetricDatapointOption(HostMetrics.CpuNice, sigarCPU.getNice() * 100),
      asMetricDatapointOption(HostMetrics.CpuIdle, sigarCPU.getIdle() * 100),
      asMetricDatapointOption(HostMetrics.CpuIoWait, sigarCPU.getWait() * 100),
      asMetricDatapointOption(HostMetrics.CpuIrq, sigarCPU.getIrq() * 100),
      asMetricDatapointOption(HostMetrics.CpuSoftIrq, sigarCPU.getSoftIrq() * 100),
      asMetricDatapointOption(HostMetrics.CpuStolen, sigarCPU.getStolen() * 100),
      asMetricDatapointOption(HostMetrics.CpuLoadAvg1, loadAverages(0)),
      asMetricDatapointOption(HostMetrics.CpuLoadAvg5, loadAverages(1)),
      asMetricDatapointOption(HostMetrics.CpuLoadAvg15, loadAverages(2)),
      asMetricDatapointOption(HostMetrics.CpuTotal, 100d - sigarCPU.getIdle()*100)
    )

    // Flattening drops absent datapoints; process is then called once per remaining one, in list
    // order.
    metrics.flatten.foreach(process(_))
  }
}
