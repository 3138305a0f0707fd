/*
 * Reads one Sigar process-statistics snapshot, formats seven counts and passes them to the
 * caller's callback as one string.
 */
package com.quavenor.collector.blade.sigar

import org.hyperic.sigar.Sigar

case class SystemProcStatGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {
  def gatherData(process: String => Unit): Unit = {
    // All seven counts come from this one snapshot.
    val procStat = sigar.getProcStat

    // mkString binds to the List before the +, so the seven entries are joined with ", " and then
    // appended after processStates.
    val metrics = processStates + List(
      formatMetricOutput(totalProcessCount, procStat.getTotal),
      formatMetricOutput(runningCount, procStat.getRunning),
      formatMetricOutput(sleepingCount, procStat.getSleeping),
      formatMetricOutput(stoppedCount, procStat.getStopped),
      formatMetricOutput(idleCount, procStat.getIdle),
      formatMetricOutput(zombieCount, procStat.getZombie),
      formatMetricOutput(threadCount, procStat.getThreads)
    ).mkString(", ")

    // The callback runs once per call.
    process(metrics)
  }
}
