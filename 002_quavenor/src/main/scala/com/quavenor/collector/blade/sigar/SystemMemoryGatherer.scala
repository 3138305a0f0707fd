/*
 * Reads one memory snapshot from Sigar and gives the caller one line of text: a memory-consumption
 * prefix followed by eight formatted name and value pairs joined with commas.
 */
package com.quavenor.collector.blade.sigar

import org.hyperic.sigar.Sigar

case class SystemMemoryGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {

  def gatherData(process: (String) => Unit): Unit = {
    // A single getMem call means all eight values come from the same snapshot.
    val sigarMem = sigar.getMem

    val metrics = List(
      formatMetricOutput(freeMemory,   sigarMem.getFree),
      formatMetricOutput(usedMemory,   sigarMem.getUsed),
      formatMetricOutput(freePercent,  sigarMem.getFreePercent),
      formatMetricOutput(usedPercent,  sigarMem.getUsedPercent),
      formatMetricOutput(freeActual,   sigarMem.getActualFree),
      formatMetricOutput(usedActual,   sigarMem.getActualUsed),
      formatMetricOutput(totalMemory,  sigarMem.getTotal),
      formatMetricOutput(physicalMem,  sigarMem.getRam))

    process(memoryConsumption + metrics.mkString(", "))
  }
}
