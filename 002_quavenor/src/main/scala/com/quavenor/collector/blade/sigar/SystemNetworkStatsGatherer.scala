/*
 * Reads per-interface network counters from Sigar and passes them to a caller-supplied callback.
 * The text gatherer emits one line per interface, while the metric gatherer emits in/out packet
 * and byte datapoints tagged with the interface name and description. Both walk Sigar's interface
 * list in order and call process once per line or datapoint.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.interchange.collector.HostMetrics
import com.quavenor.receiver.metrics.MetricDatapoint
import org.hyperic.sigar.Sigar

case class SystemNetworkStatsGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {
  override def gatherData(process: (String) => Unit): Unit = {
    def format(s: String) = {
      // No exception handling here, so a failing lookup ends gatherData for the remaining
      // interfaces.
      val stat = sigar.getNetInterfaceStat(s)

      // Create comma separated list of metrics
      val metrics = List(
        formatMetricOutput(interfaceName, s),
        formatMetricOutput(rxPackets, stat.getRxPackets),
        formatMetricOutput(txPackets, stat.getTxPackets),
        formatMetricOutput(rxBytes, stat.getRxBytes),
        formatMetricOutput(txBytes, stat.getTxBytes),
        formatMetricOutput(errsIn, stat.getRxErrors),
        formatMetricOutput(errsOut, stat.getTxErrors),
        formatMetricOutput(dropsIn, stat.getRxDropped),
        formatMetricOutput(dropsOut, stat.getTxDropped),
        formatMetricOutput(speed, stat.getSpeed)
      )

      // The ten fields are joined with ", " into one line, giving nine separators after the
      // prefix.
      process(networkUtilization + metrics.mkString(", "))
    }
    sigar.getNetInterfaceList foreach(format)
  }
}

class SystemMetricsNetworkStatsGatherer(sigar: Sigar, val filter: (String) => Boolean) extends SigarMetricGatherer(sigar) with HostMetricConversion {

  override def gatherData(process: (MetricDatapoint) => Unit): Unit = {
    sigar.getNetInterfaceList foreach { interfaceName =>
      // Any exception for one interface is logged, and the loop moves on to the next interface.
      try {
        val stat = sigar.getNetInterfaceStat(interfaceName)
        val description = sigar.getNetInterfaceConfig(interfaceName).getDescription
        val dimensions = Map("Interface" -> interfaceName, "Description" -> description)
        val metrics = List(
          asMetricDatapointOption(HostMetrics.NetInPackets, stat.getRxPackets.toDouble, dimensions),
          asMetricDatapointOption(HostMetrics.NetOutPackets, stat.getTxPackets.toDouble, dimensions),
          asMetricDatapointOption(HostMetrics.NetInBytes, stat.getRxBytes.toDouble, dimensions),
          asMetricDatapointOption(HostMetrics.NetOutBytes, stat.getTxBytes.toDouble, dimensions)
        ).flatten

        metrics.foreach(process)
      } catch {
        case e: Exception =>
          warn(s"Unable to fetch metric for interface: $interfaceName. Reason: ${e.getMessage}")
      }
    }
  }
}
