/*
 * Defines a catalogue of host metrics and groups them for use by the rest of the collector.
 * HostMetrics builds each metric once as a MetricDefinition from three strings: a Prefix_Name
 * identifier, a unit, and a description. HostMetricDefinitions overrides metricsByCategory from
 * MetricDefinitions to pair five MetricCategory values with lists of those metrics, reached
 * through the wildcard import. A new metric appears in metricsByCategory only after it is declared
 * in HostMetrics and also listed under a category here.
 */
package com.quavenor.interchange.collector

import com.quavenor.interchange.collector.HostMetrics._

object HostMetricDefinitions extends MetricDefinitions {

  /**
   * CPU and Memory are the only categories built with enabledByDefault = true. TCP, Network and
   * Disk all pass false.
   */
  val CpuCategory = MetricCategory("CPU", enabledByDefault = true, addsDimensions = false)

  val MemoryCategory = MetricCategory("Memory", enabledByDefault = true, addsDimensions = false)

  val TcpCategory = MetricCategory("TCP", enabledByDefault = false, addsDimensions = false)

  /**
   * Network and Disk are the only two categories built with addsDimensions = true. The other three
   * pass false.
   */
  val NetworkCategory = MetricCategory("Network", enabledByDefault = false, addsDimensions = true)

  val DiskCategory = MetricCategory("Disk", enabledByDefault = false, addsDimensions = true)

  /**
   * A List of pairs keeps both the category order and each category's metric order exactly as
   * written: 12 CPU, 8 Memory, 9 TCP, 4 Network and 9 Disk, 42 in total. The category vals sit
   * above this one because object vals initialize top to bottom. If they were moved below it, they
   * would still be null when this list is built.
   */
  override val metricsByCategory = List(
    CpuCategory -> List(
      CpuUser,
      CpuSys,
      CpuNice,
      CpuIdle,
      CpuIoWait,
      CpuIrq,
      CpuSoftIrq,
      CpuStolen,
      CpuLoadAvg1,
      CpuLoadAvg5,
      CpuLoadAvg15,
      CpuTotal
    ),
    MemoryCategory -> List(
      MemTotal,
      MemUsed,
      MemFree,
      MemActualFree,
      MemActualUsed,
      MemUsedPercent,
      MemFreePercent,
      MemPhysicalRam
    ),
    TcpCategory -> List(
      TcpInboundTotal,
      TcpOutboundTotal,
      TcpEstablished,
      TcpListen,
      TcpIdle,
      TcpClosing,
      TcpCloseWait,
      TcpClose,
      TcpTimeWait
    ),
    NetworkCategory -> List(
      NetInPackets,
      NetOutPackets,
      NetInBytes,
      NetOutBytes
    ),
    DiskCategory -> List(
      DiskReads,
      DiskReadBytes,
      DiskWrites,
      DiskWriteBytes,
      DiskQueue,
      DiskInodesAvailable,
      DiskUsed,
      DiskUsedPercent,
      DiskAvailable
    )
  )
}

/**
 * Every val here is created once, when the object is first accessed, so HostMetricDefinitions and
 * any other reader share the same instances. HostMetricDefinitions touching these values is enough
 * to trigger that initialization, so order between the two objects needs no care.
 */
object HostMetrics {
  val CpuUser = MetricDefinition("CPU_User", "%", "Total system cpu user time")
  val CpuSys = MetricDefinition("CPU_Sys", "%", "Total system cpu kernel time")
  val CpuNice = MetricDefinition("CPU_Nice", "%", "Total system cpu nice time")
  val CpuIdle = MetricDefinition("CPU_Idle", "%", "Total system cpu idle time")
  val CpuIoWait = MetricDefinition("CPU_IOWait", "%", "Total system cpu IO wait time")
  val CpuIrq = MetricDefinition("CPU_Irq", "%", "Total system cpu time servicing interrupts")
  val CpuSoftIrq = MetricDefinition("CPU_SoftIrq", "%", "Total system cpu time servicing softirqs")
  val CpuStolen = MetricDefinition("CPU_Stolen", "%", "Total system cpu involuntary wait time")
  /**
   * The three load averages carry "Average" as their unit rather than "%", so they are not on the
   * 0 to 100 scale of the CPU time metrics around them.
   */
  val CpuLoadAvg1 = MetricDefinition("CPU_LoadAvg_1min", "Average", "System load average for past 1 minute")
  val CpuLoadAvg5 = MetricDefinition("CPU_LoadAvg_5min", "Average", "System load average for past 5 minutes")
  val CpuLoadAvg15 = MetricDefinition("CPU_LoadAvg_15min", "Average", "System load average for past 15 minutes")
  val CpuTotal = MetricDefinition("CPU_Total", "%", "Total system cpu total usage time")

  val MemTotal = MetricDefinition("Mem_Total", "Bytes", "Total system memory")
  val MemUsed = MetricDefinition("Mem_Used", "Bytes", "Total used system memory")
  val MemFree = MetricDefinition("Mem_Free", "Bytes", "Total free system memory")
  val MemActualFree = MetricDefinition("Mem_ActualFree", "Bytes", "Actual total free system memory")
  val MemActualUsed = MetricDefinition("Mem_ActualUsed", "Bytes", "Actual total used system memory")
  /**
   * These two give the same quantity as the Bytes metrics above but as percentages, which is why
   * they take "%" as their unit.
   */
  val MemUsedPercent = MetricDefinition("Mem_UsedPercent", "%", "Percent total used system memory")
  val MemFreePercent = MetricDefinition("Mem_FreePercent", "%", "Percent total free system memory")
  val MemPhysicalRam = MetricDefinition("Mem_PhysicalRam", "Bytes", "System Random Access Memory")

  val TcpInboundTotal = MetricDefinition("TCP_InboundTotal", "Count", "TCP inbound connection count")
  val TcpOutboundTotal = MetricDefinition("TCP_OutboundTotal", "Count", "TCP outbound connection count")
  val TcpEstablished = MetricDefinition("TCP_Established", "Count", "TCP established connection count")
  val TcpListen = MetricDefinition("TCP_Listen", "Count", "TCP listen connection count")
  val TcpIdle = MetricDefinition("TCP_Idle", "Count", "TCP idle connection count")
  val TcpClosing = MetricDefinition("TCP_Closing", "Count", "TCP closing connection count")
  val TcpCloseWait = MetricDefinition("TCP_CloseWait", "Count", "TCP close_wait connection count")
  val TcpClose = MetricDefinition("TCP_Close", "Count", "TCP close connection count")
  val TcpTimeWait = MetricDefinition("TCP_TimeWait", "Count", "TCP time_wait connection count")

  val NetInPackets = MetricDefinition("Net_InPackets", "Packets", "Number of received packets")
  val NetOutPackets = MetricDefinition("Net_OutPackets", "Packets", "Number of sent packets")
  val NetInBytes = MetricDefinition("Net_InBytes", "Bytes", "Number of received bytes")
  val NetOutBytes = MetricDefinition("Net_OutBytes", "Bytes", "Number of sent bytes")

  /**
   * Disk reads, writes and queue length share the "Operations" unit. Their byte-sized companions
   * use "Bytes", so the unit separates counts of operations from amounts of data.
   */
  val DiskReads = MetricDefinition("Disk_Reads", "Operations", "Number of physical disk reads")
  val DiskReadBytes = MetricDefinition("Disk_ReadBytes", "Bytes", "Number of physical disk bytes read")
  val DiskWrites = MetricDefinition("Disk_Writes", "Operations", "Number of physical disk writes")
  val DiskWriteBytes = MetricDefinition("Disk_WriteBytes", "Bytes", "Number of physical disk bytes written")
  val DiskQueue = MetricDefinition("Disk_Queue", "Operations", "Number of disk queue operations")
  /**
   * Free inodes are counted with the "Nodes" unit, so they stay apart from the byte-based
   * filesystem space metrics that follow.
   */
  val DiskInodesAvailable = MetricDefinition("Disk_InodesAvailable", "Nodes", "Number of free file nodes")
  val DiskUsed = MetricDefinition("Disk_Used", "Bytes", "Total used bytes on filesystem")
  val DiskUsedPercent = MetricDefinition("Disk_UsedPercent", "%", "Percent total used bytes on filesystem")
  val DiskAvailable = MetricDefinition("Disk_Available", "Bytes", "Total available bytes on filesystem")

  /**
   * Process-level metrics are built the same way as the host-wide ones, but they use their own
   * units such as "Faults", "Threads" and "File Descriptors" for counts.
   */
  val ProcCpu = MetricDefinition("Proc_CPU", "Percent", "Process cpu time")
  val ProcVmSize = MetricDefinition("Proc_VMSize", "Bytes", "Process used virtual memory")
  val ProcRsSize = MetricDefinition("Proc_RSSize", "Bytes", "Process used resident memory")
  val ProcSharedSize = MetricDefinition("Proc_SharedSize", "Bytes", "Process used shared memory")
  val ProcPageFaults = MetricDefinition("Proc_PageFaults", "Faults", "Process page faults")
  val ProcMinorFaults = MetricDefinition("Proc_MinorFaults", "Faults", "Process minor faults")
  val ProcMajorFaults = MetricDefinition("Proc_MajorFaults", "Faults", "Process major faults")
  val ProcFileDescriptors = MetricDefinition("Proc_FileDescriptors", "File Descriptors", "Process file descriptors")
  val ProcThreads = MetricDefinition("Proc_Threads", "Threads", "Process threads")
}
