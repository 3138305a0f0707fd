/*
 * Reads swap figures from Sigar and passes the callback one line: swapData followed by total,
 * used, free, page-in and page-out metrics joined by commas.
 */
package com.quavenor.collector.blade.sigar

import org.hyperic.sigar.Sigar

case class SystemSwapGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {

  override def gatherData(process: (String) => Unit) {
    // Fetched once, so all five values come from the same snapshot.
    val swap = sigar.getSwap
    val metrics =
      List(
        formatMetricOutput(swapTotal, swap.getTotal),
        formatMetricOutput(swapUsed, swap.getUsed),
        formatMetricOutput(swapFree, swap.getFree),
        formatMetricOutput(swapPageIn, swap.getPageIn),
        formatMetricOutput(swapPageOut, swap.getPageOut))

    process(swapData + metrics.mkString(", "))
  }
}
