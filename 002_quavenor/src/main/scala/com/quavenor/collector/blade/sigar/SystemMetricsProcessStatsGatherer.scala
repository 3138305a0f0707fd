/*
 * Collects per-process metrics from Sigar and passes each datapoint to a callback supplied by the
 * caller. gatherData takes a snapshot of pids and builds a Process record for each one whose
 * executable, working directory and arguments can be read. It then asks the ProcessResolver which
 * processes matter and which metric names each should send, and reads nine values for each of
 * those processes. Each reading is guarded on its own, so one failure drops only that datapoint.
 * Dimensions and metadata come from overridable hooks.
 */
package com.quavenor.collector.blade.sigar

import java.io.File

import org.hyperic.sigar.Sigar
import com.quavenor.interchange.collector.HostMetrics
import com.quavenor.receiver.metrics.MetricDatapoint

class SystemMetricsProcessStatsGatherer(sigar: Sigar, processResolver: ProcessResolver)
  extends SigarMetricGatherer(sigar) with HostMetricConversion {

  /**
   * Accepts every name; per-process selection is done with the desired metrics
   * returned by the process resolver.
   */
  override def filter: String => Boolean = (p: String) => true

  def gatherData(process: (MetricDatapoint) => Unit) {
    // The pid list is a snapshot, so a process can exit before it is queried below.
    val pids = sigar.getProcList.toSeq

    // Any pid whose executable or arguments cannot be read is skipped with a debug log instead of
    // aborting the whole sweep.
    val runningProcesses = pids.flatMap(pid => {
      try {
        val procExe = sigar.getProcExe(pid)
        val binPath = procExe.getName
        val name = new File(binPath).getName
        val workingDir = procExe.getCwd
        val arguments = sigar.getProcArgs(pid).mkString(" ")
        Some(Process(pid, name, binPath, workingDir, arguments))
      } catch {
        case e: Exception => {
          debug(s"Error getting process for pid $pid: ${e.getMessage}")
          None
        }
      }
    }).toList

    debug(s"Found ${runningProcesses.size} running processes")

    // Each result is destructured below as a pair of a process and its desired metric names.
    val relevantProcesses = processResolver.resolve(runningProcesses)

    debug(s"Found ${relevantProcesses.size} relevant processes")

    relevantProcesses.foreach {
      case(relevantProcess, desiredMetrics) => {

        val processDimensions = getDimensions(relevantProcess)

        val processMetadata = getMetadata(relevantProcess)

        // An empty list of desired metrics means every metric is sent
        def isDesiredMetric(metric: String) = desiredMetrics.isEmpty || desiredMetrics.contains(metric)

        debug(s"Fetching metrics for pid: ${relevantProcess.pid} with dimensions: $processDimensions, metadata: $processMetadata")

        // Every reading is a separate Sigar call, and getProcMem is queried again for each memory
        // field. CPU percent is scaled by 100, so a reading of 0.25 is sent as 25.0.
        val metrics = List(
          safeFetch(asMetricDatapointOption(HostMetrics.ProcCpu, isDesiredMetric, sigar.getProcCpu(relevantProcess.pid).getPercent * 100, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcVmSize, isDesiredMetric, sigar.getProcMem(relevantProcess.pid).getSize, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcRsSize, isDesiredMetric, sigar.getProcMem(relevantProcess.pid).getResident, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcSharedSize, isDesiredMetric, sigar.getProcMem(relevantProcess.pid).getShare, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcPageFaults, isDesiredMetric, sigar.getProcMem(relevantProcess.pid).getPageFaults, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcMinorFaults, isDesiredMetric, sigar.getProcMem(relevantProcess.pid).getMinorFaults, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcMajorFaults, isDesiredMetric, sigar.getProcMem(relevantProcess.pid).getMajorFaults, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcFileDescriptors, isDesiredMetric, sigar.getProcFd(relevantProcess.pid).getTotal, processDimensions, processMetadata)),
          safeFetch(asMetricDatapointOption(HostMetrics.ProcThreads, isDesiredMetric, sigar.getProcState(relevantProcess.pid).getThreads, processDimensions, processMetadata))
        )

        // flatten removes the Nones left by metrics that were filtered out or failed, so only
        // successful datapoints reach the callback.
        metrics.flatten.foreach(metric => {
          debug(s"Sending metric $metric for process PID: ${relevantProcess.pid}")
          process(metric)
        })
      }
    }
  }

  /**
   * The by-name parameter delays the Sigar call until it runs inside the try, so its exception is
   * caught here.
   */
  protected def safeFetch(f: => Option[MetricDatapoint]): Option[MetricDatapoint] = {
    try {
      f
    } catch {
      case ex: Exception =>
        debug(ex, "Unable to fetch metric")
        None
    }
  }

  // Overridable hook for per-process dimensions
  protected def getDimensions(process: Process): Map[String, String] = {
    // The pid and the arguments are not included in the default dimensions.
    Map(
      "name" -> process.name,
      "binPath" -> process.binPath,
      "workingDir" -> process.workingDir
    )
  }

  // Overridable hook for per-process metadata
  protected def getMetadata(process: Process): Map[String, String] = {
    Map.empty
  }
}

/**
 * name is the last path component of binPath, and arguments holds the process arguments joined by
 * single spaces.
 */
case class Process(
  pid: Long,
  name: String,
  binPath: String,
  workingDir: String,
  arguments: String)
