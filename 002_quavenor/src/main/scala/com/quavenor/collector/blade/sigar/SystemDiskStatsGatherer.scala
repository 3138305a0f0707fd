/*
 * Reads per-file-system disk statistics through Sigar and passes them to a caller-supplied
 * callback in one of two forms. The first gatherer makes one text record per file system. The
 * second makes separate MetricDatapoint values, each tagged with the file system's device and
 * directory. Both walk sigar.getFileSystemList and look up usage by each entry's directory name.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.interchange.collector.HostMetrics
import com.quavenor.receiver.metrics.MetricDatapoint
import org.hyperic.sigar.Sigar

case class SystemDiskStatsGatherer(sigar: Sigar) extends SigarStringGatherer(sigar) with SigarMetricNames {
  /**
   * Calls process once per file system. No exception from getFileSystemUsage is caught here, so
   * one failing mount ends the whole pass.
   */
  override def gatherData(process: (String) => Unit) {
    sigar.getFileSystemList foreach { fileSystem =>
      val fileSystemUsage = sigar.getFileSystemUsage(fileSystem.getDirName)

      // The use percentage is scaled by 100.0, so a reading of 0.42 is written as 42.0.
      val metrics = List(
        formatMetricOutput(diskName, fileSystem.getDevName),
        formatMetricOutput(dirName, fileSystem.getDirName),

        formatMetricOutput(readCount, fileSystemUsage.getDiskReads),
        formatMetricOutput(readBytes, fileSystemUsage.getDiskReadBytes),

        formatMetricOutput(writeCount, fileSystemUsage.getDiskWrites),
        formatMetricOutput(writeBytes, fileSystemUsage.getDiskWriteBytes),

        formatMetricOutput(diskQueueLength, fileSystemUsage.getDiskQueue),
        formatMetricOutput(diskServiceTime, fileSystemUsage.getDiskServiceTime),

        formatMetricOutput(usedInodes, fileSystemUsage.getFiles),
        formatMetricOutput(availInodes, fileSystemUsage.getFreeFiles),

        formatMetricOutput(usedKilobytes, fileSystemUsage.getUsed),
        formatMetricOutput(availKilobytes, fileSystemUsage.getAvail),
        formatMetricOutput(diskUsedPercent, fileSystemUsage.getUsePercent*100.0)
      )

      // The record is the diskUtilization prefix followed by every name/value pair, joined with ",
      // ".
      process (diskUtilization + metrics.mkString(", "))
    }
  }
}

class SystemMetricsDiskStatsGatherer(sigar: Sigar, val filter: String => Boolean) extends SigarMetricGatherer(sigar) with HostMetricConversion {
  override def gatherData(process: (MetricDatapoint) => Unit) {
    sigar.getFileSystemList foreach { fileSystem =>
      // The try is inside the loop, so a failure on one mount is only logged, and the remaining
      // file systems still report.
      try {
        val fileSystemUsage = sigar.getFileSystemUsage(fileSystem.getDirName)
        // Each datapoint carries DevName and DirName, which keeps readings from different mounts
        // apart.
        val dimensions = scala.collection.immutable.Map("DevName" -> fileSystem.getDevName, "DirName" -> fileSystem.getDirName)
        // Sigar reports used and available space in kilobytes; converted to bytes here
        val metrics = List(
          asMetricDatapointOption(HostMetrics.DiskReads, fileSystemUsage.getDiskReads, dimensions),
          asMetricDatapointOption(HostMetrics.DiskReadBytes, fileSystemUsage.getDiskReadBytes, dimensions),
          asMetricDatapointOption(HostMetrics.DiskWrites, fileSystemUsage.getDiskWrites, dimensions),
          asMetricDatapointOption(HostMetrics.DiskWriteBytes, fileSystemUsage.getDiskWriteBytes, dimensions),
          asMetricDatapointOption(HostMetrics.DiskQueue, fileSystemUsage.getDiskQueue, dimensions),
          asMetricDatapointOption(HostMetrics.DiskInodesAvailable, fileSystemUsage.getFreeFiles, dimensions),
          asMetricDatapointOption(HostMetrics.DiskUsed, fileSystemUsage.getUsed*1024, dimensions),
          asMetricDatapointOption(HostMetrics.DiskAvailable, fileSystemUsage.getAvail*1024, dimensions),
          asMetricDatapointOption(HostMetrics.DiskUsedPercent, fileSystemUsage.getUsePercent * 100.0, dimensions)
        ).flatten
        // Because the list was flattened, any reading the conversion returned as None never
        // reaches process.
        metrics.foreach(process)
      } catch {
        case e: Exception => warn(s"Unable to fetch metric for file system DevName: ${ fileSystem.getDevName }, DirName: ${fileSystem.getDirName }. Reason: ${ e.getMessage }")
      }
    }
  }
}
