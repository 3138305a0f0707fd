package com.quavenor.collector.blade.sigar

import collection.mutable.ArrayBuffer
import org.hyperic.sigar.{ProcCredName, ProcMem, ProcCpu, Sigar}

/**
 * The default filter accepts every process.
 */
case class ProcessStatsGatherer(sigar: Sigar, processFilter: (ProcessKey) => Boolean = (p: ProcessKey) => true)
  extends SigarStringGatherer(sigar) with SigarProcessMetricNames {

  /**
   * Pids whose collection threw are skipped on later passes until the list is reset.
   */
  val ignorePids = new ArrayBuffer[Long]()
  /**
   * 15 * 60 * 1000 = 900,000 ms, i.e. 15 minutes.
   */
  private def expirationLimit: Long = 15 * 60 * 1000
  private var expiresAt: Long = System.currentTimeMillis() + expirationLimit

  override def gatherData(process: String => Unit) {

    // Check if ignorePids needs to be cleared.
    val now = System.currentTimeMillis
    // The whole list is dropped at once, so a failed pid is retried no sooner than the next pass
    // after expiry.
    if (now > expiresAt) {
      info("Resetting SystemStats blade ignore PID list")
      ignorePids.clear()
      expiresAt = now + expirationLimit
    }

    // Get the current list of pids.
    val pids = sigar.getProcList
    pids.toSeq foreach { pid =>
      if (ignorePids.contains(pid))
        debug("Ignoring process pid: %d".format(pid))
      else {
        debug("Gathering data for process pid: %d".format(pid))

        // Get the process executable details. If this fails, we add it to the ignorePids list so we don't try again.
        try {

          // Get the executable details.
          val procExe = sigar.getProcExe(pid)
          val pidNameValue = formatMetricOutput(pidName, pid)
          val pidPathName = formatMetricOutput(binPathName, procExe.getName)
          val workingDirValue = formatMetricOutput(workingDir, procExe.getCwd)

          val procArgs = sigar.getProcArgs(pid)
          // The filter sees formatted metric strings, not raw values. Filtered-out pids are not
          // added to ignorePids, so they are checked again on every pass.
          if (processFilter(ProcessKey(pid, pidPathName, procArgs.toList, workingDirValue))) {
            val data = new ArrayBuffer[String]

          // Start building data string, first with the executable details, then state data.
            data ++= Seq(pidNameValue, pidPathName, workingDirValue)
            // Each helper returns Nil on failure, so one unreadable metric drops only its own
            // fields, not the whole process line.
            data ++= getState(pid)

            // Get file descriptor count.
            data ++= getFdState(pid)

            // Add user credentials. Note that we only collect the user and group names. The user and group Id
            // values can be added if needed.
            data ++= getCredentials(pid)

            // Get CPU usage data.
            data ++= getCpuData(pid)

            // Get memory usage data.
            data ++= getMemoryData(pid)

            // Get thread data.
            data ++= getThreads(pid)

            // Now add the cmdline, joined into a comma separated list.
            data += formatMetricOutput(cmdlineArgs, "[%s]".format(sigar.getProcArgs(pid).mkString(",")))

            // Now send the data up to the parent.
            process(processData + data.mkString(", "))
          }
        } catch {
          // This also catches failures from getProcArgs, the second args read and the process
          // callback, and any of them puts the pid on the ignore list.
          case e: Exception =>
            debug("Problem gathering data for process with pid: %d, message: %s".format(pid, e.getMessage))
            ignorePids += pid
        }
      }
    }
  }

  def getCpuData(pid: Long): List[String] = {
    try {
      val procCpu: ProcCpu = sigar.getProcCpu(pid)
      // The percent is scaled by 100, e.g. 0.25 becomes 25.0.
      List(
        formatMetricOutput(procPercentCpu, procCpu.getPercent * 100),
        formatMetricOutput(procUserCpu, procCpu.getUser),
        formatMetricOutput(procSysCpu, procCpu.getSys),
        formatMetricOutput(procStartTime, procCpu.getStartTime)
      )
    } catch {
      case e: Exception =>
        warn("Problem gathering CPU data for pid: %d,msg: %s".format(pid, e.getMessage))
        Nil
    }
  }

  def getMemoryData(pid: Long): List[String] = {
    try {
      val procMem: ProcMem = sigar.getProcMem(pid)
      List(
        formatMetricOutput(procVmSize, procMem.getSize),
        formatMetricOutput(procRss, procMem.getResident),
        formatMetricOutput(procShared, procMem.getShare),
        formatMetricOutput(procPageFaults, procMem.getPageFaults),
        formatMetricOutput(procIoFaults, procMem.getMajorFaults)
      )
    } catch {
      case e: Exception =>
        warn("Problem gathering memory data for pid: %d, msg: %s".format(pid, e.getMessage))
        Nil
    }
  }

  def getCredentials(pid: Long): List[String] = {
    try {
      val procCreds: ProcCredName = sigar.getProcCredName(pid)
      List(formatMetricOutput(procUserName, procCreds.getUser),
        formatMetricOutput(procGroupName, procCreds.getGroup)
      )
    } catch {
      case e: Exception =>
        warn("Problem getting process user information for pid: %d, msg: %s".format(pid, e.getMessage))
        Nil
    }
  }

  def getFdState(pid: Long): List[String] = {
    try {
      val fdState = sigar.getProcFd(pid)
      List(formatMetricOutput(fdCount, fdState.getTotal))
    } catch {
      case e: Exception =>
        // Unlike the other helpers, this failure is logged only at debug.
        debug("Problem getting descriptor state information for pid: %d, msg: %s".format(pid, e.getMessage))
        Nil
    }
  }

  def getState(pid: Long): List[String] = {
    try {
      val procState = sigar.getProcState(pid)
      List(formatMetricOutput(procName, procState.getName),
        formatMetricOutput(parentPid, procState.getPpid)
      )
    } catch {
      case e: Exception =>
        warn("Problem getting process state information for pid: %d, msg: %s".format(pid, e.getMessage))
        Nil
    }
  }

  def getThreads(pid: Long): List[String] = {
    try {
      // Process state is read again here, so a failed thread read does not affect getState's
      // fields.
      val procState = sigar.getProcState(pid)
      List(formatMetricOutput(procThreadCount, procState.getThreads))
    } catch {
      case e: Exception =>
        warn("Problem getting process thread count information for pid: %d, msg: %s".format(pid, e.getMessage))
        Nil
    }
  }
}
