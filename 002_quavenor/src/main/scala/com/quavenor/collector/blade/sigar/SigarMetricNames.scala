/*
 * Holds the fixed strings that label OS metrics, grouped by area. Each group has one bracketed
 * prefix ending in " - ", followed by short snake_case field names. SigarMetricNames covers
 * host-wide groups: CPU, memory, disk, network interfaces, processes, TCP socket states and swap.
 * SigarProcessMetricNames covers details of a single process. Both mix in SigarMetricFormatting,
 * so any class extending either gets the names and that formatting together.
 */
package com.quavenor.collector.blade.sigar

trait SigarMetricNames extends SigarMetricFormatting {
  //CPU
  val cpuPercentages = "[OS CPU Percentages] - "
  /**
   * The CPU entries mix utilization fields with one-, five- and fifteen-minute load averages under
   * the same CPU prefix.
   */
  val idleCPU = "cpu_idle"
  val userCPU = "cpu_user"
  val systemCPU = "cpu_system"
  val stolenCPU = "cpu_stolen"
  val ioWait = "cpu_iowait"
  val oneMinLoadAvg = "one_min_loadavg"
  val fiveMinLoadAvg = "five_min_loadavg"
  val fifteenMinLoadAvg = "fifteen_min_loadavg"
  val totalCPU = "cpu_total_utilization"

  //Memory
  val memoryConsumption = "[OS Memory Consumption] - "
  val freeMemory = "free"
  val freePercent = "free_percent"
  val freeActual = "actual_free"
  /**
   * "used" and "free" are also the values of swapUsed and swapFree, so memory and swap fields
   * share keys and differ only by their group prefix.
   */
  val usedMemory = "used"
  val usedPercent = "used_percent"
  val usedActual = "actual_used"
  val totalMemory = "total_memory"
  val physicalMem = "physical_ram"

  //Disk
  val diskUtilization = "[OS Disk Utilization] - "
  val diskName = "device_name"
  val dirName = "mount_point"
  val readCount = "read_count"
  val readBytes = "read_bytes"
  val writeCount = "write_count"
  val writeBytes = "write_bytes"
  val usedKilobytes = "used_kb"
  val availKilobytes = "available_kb"
  val diskUsedPercent = "used_percentage"
  val usedInodes = "used_inodes"
  val availInodes = "available_inodes"
  val diskQueueLength = "disk_queue_length"
  val diskServiceTime = "disk_service_time"

  //Network
  val networkUtilization = "[OS Network Utilization] - "
  val interfaceName = "interface_name"
  val rxPackets = "packets_received"
  val rxBytes = "bytes_received"
  val txPackets = "packets_sent"
  val txBytes = "bytes_sent"
  val dropsIn = "dropped_incoming"
  val dropsOut = "dropped_outgoing"
  val errsIn = "errors_incoming"
  val errsOut = "errors_outgoing"
  val speed = "speed"

  //Processes
  val processStates = "[OS Process States] - "
  val totalProcessCount = "total_processes"
  val runningCount = "running_count"
  val sleepingCount = "sleeping_count"
  val stoppedCount = "stopped_count"
  val idleCount = "idle_count"
  val zombieCount = "zombie_count"
  val threadCount = "total_threads"

  //Network
  val netstatData = "[OS Network Socket States] - "
  /**
   * A second network group with its own prefix, holding TCP socket-state counts rather than the
   * per-interface counters above.
   */
  val tcpClose = "tcp_close_count"
  val tcpCloseWait = "tcp_close_wait_count"
  val tcpClosing = "tcp_closing_count"
  val tcpEstablished = "tcp_established_count"
  val tcpIdle = "tcp_idle_count"
  val tcpListen = "tcp_listen_count"
  val tcpTimeWait = "tcp_time_wait_count"
  val tcpInbound = "tcp_all_inbound_count"
  val tcpOutbound = "tcp_all_outbound_count"

  //Swap
  val swapData = "[OS Swap Usage] - "
  /**
   * swapTotal is "total", while memory uses "total_memory", so the two groups name their totals
   * differently.
   */
  val swapTotal = "total"
  val swapUsed = "used"
  val swapFree = "free"
  val swapPageIn = "page_in"
  val swapPageOut = "page_out"
}

/**
 * Kept apart from SigarMetricNames, so a class can take per-process names without the host-wide
 * ones.
 */
trait SigarProcessMetricNames extends SigarMetricFormatting {
  //Process Details
  val processData = "[OS Process Data] - "
  val pidName = "pid"
  val binPathName = "bin_path"
  val workingDir = "working_directory"
  val cmdlineArgs = "command_line_args"
  val procPercentCpu = "cpu_percent"
  val procUserCpu = "user_cpu_time"
  val procSysCpu = "system_cpu_time"
  val procStartTime = "proc_start_time"
  val procVmSize = "vmsize"
  val procRss = "rss_size"
  val procShared = "shared_size"
  val procIoFaults = "io_page_faults"
  val procPageFaults = "page_faults"
  val procUserName = "user"
  val procGroupName = "group"
  val procName = "name"
  val parentPid = "ppid"
  val procThreadCount = "thread_count"
  val fdCount = "file_descriptor_count"
}
