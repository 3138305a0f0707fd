/*
 * Reads the host's TCP connection counts from one Sigar netstat snapshot per call and hands them
 * on in two shapes. One gatherer joins nine labelled values into a single string behind a netstat
 * prefix and calls back once. The other turns the same counts into metric datapoints and calls
 * back for each.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.interchange.collector.HostMetrics
import com.quavenor.receiver.metrics.MetricDatapoint
import org.hyperic.sigar._

case class SystemNetstatGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {
  def gatherData(process: (String) => Unit) {
    // Fetched once, so all nine values come from the same reading.
    val netstat = sigar.getNetStat
    val metrics = List(
      formatMetricOutput(tcpListen, netstat.getTcpListen),
      formatMetricOutput(tcpEstablished, netstat.getTcpEstablished),
      formatMetricOutput(tcpIdle, netstat.getTcpIdle),
      formatMetricOutput(tcpClosing, netstat.getTcpClosing),
      formatMetricOutput(tcpCloseWait, netstat.getTcpCloseWait),
      formatMetricOutput(tcpClose, netstat.getTcpClose),
      formatMetricOutput(tcpTimeWait, netstat.getTcpTimeWait),
      formatMetricOutput(tcpInbound, netstat.getAllInboundTotal),
      formatMetricOutput(tcpOutbound, netstat.getAllOutboundTotal)
    )

    // Entries are joined with ", " after the prefix, so two entries a and b give prefix + "a, b".
    process(netstatData + metrics.mkString(", "))
  }
}

class SystemMetricsNetstatGatherer(sigar: Sigar, val filter: String => Boolean) extends SigarMetricGatherer(sigar) with HostMetricConversion {
  def gatherData(process: (MetricDatapoint) => Unit) {
    val netstat = sigar.getNetStat

    // Flattening drops any count whose conversion yields no datapoint.
    val metrics = List(
      asMetricDatapointOption(HostMetrics.TcpInboundTotal, netstat.getAllInboundTotal),
      asMetricDatapointOption(HostMetrics.TcpOutboundTotal, netstat.getAllOutboundTotal),
      asMetricDatapointOption(HostMetrics.TcpEstablished, netstat.getTcpEstablished),
      asMetricDatapointOption(HostMetrics.TcpListen, netstat.getTcpListen),
      asMetricDatapointOption(HostMetrics.TcpIdle, netstat.getTcpIdle),
      asMetricDatapointOption(HostMetrics.TcpClosing, netstat.getTcpClosing),
      asMetricDatapointOption(HostMetrics.TcpCloseWait, netstat.getTcpCloseWait),
      asMetricDatapointOption(HostMetrics.TcpClose, netstat.getTcpClose),
      asMetricDatapointOption(HostMetrics.TcpTimeWait, netstat.getTcpTimeWait)
    ).flatten

    // Callbacks follow list order, starting with the inbound total.
    metrics.foreach(process)
  }
}
