/*
 * Declares a fixed catalog of Docker container metrics, sorted into five categories: CPU, Memory,
 * Network, BlockIO and PIDs. Each metric definition pairs a name with a unit label and a
 * human-readable description. Each category carries two flags: whether it is on by default, and
 * whether it adds dimensions. The catalog is exposed through the metricsByCategory override
 * required by MetricDefinitions. A name lookup runs over the inherited allMetricDefinitions.
 */
package com.quavenor.interchange.collector

/**
 * A singleton, so every caller shares the same category and definition instances. It satisfies
 * MetricDefinitions mainly by supplying metricsByCategory, plus a few named constants other code
 * can reach directly.
 */
object DockerMetricDefinitions extends MetricDefinitions {
  /**
   * Units are plain strings passed as the second argument of MetricDefinition, so checking a
   * metric's unit means comparing against these exact values, for example "Bytes".
   */
  val UnitCount = "Count"
  val UnitBytes = "Bytes"
  val UnitMilliseconds = "Milliseconds"
  /**
   * CPU time counters use nanoseconds. The block I/O timing metrics use UnitMilliseconds instead,
   * so values from the two categories are not in the same scale.
   */
  val UnitNanoseconds = "Nanoseconds"
  /**
   * Only the two percentage metrics declared below use this unit; every other metric is a count, a
   * byte size or a duration.
   */
  val UnitPercent = "Percent"

  /**
   * All five categories are created with enabledByDefault = false, so none is active unless
   * something turns it on. The second flag, addsDimensions, is true for four of them.
   */
  val CpuCategory = MetricCategory("CPU", enabledByDefault = false, addsDimensions = true)
  /**
   * Memory is the only category here with addsDimensions = false. The CPU, Network, BlockIO and
   * PIDs categories all set it to true.
   */
  val MemoryCategory = MetricCategory("Memory", enabledByDefault = false, addsDimensions = false)
  val NetworkCategory = MetricCategory("Network", enabledByDefault = false, addsDimensions = true)
  val BlkioCategory = MetricCategory("BlockIO", enabledByDefault = false, addsDimensions = true)
  val PidsCategory = MetricCategory("PIDs", enabledByDefault = false, addsDimensions = true)

  /**
   * Held in its own val and then placed into the CPU list, so the same instance is reachable both
   * by name and through the category catalog.
   */
  val CpuPercentage = MetricDefinition("cpu_percentage", UnitPercent, "Percentage of CPU used")
  /**
   * Like CpuPercentage, this is a shared instance; it appears as the fourth entry of the Memory
   * list rather than being built inline.
   */
  val MemoryPercentage = MetricDefinition("memory_percentage", UnitPercent, "Percentage of memory used")

  /**
   * An ordered list of (category, definitions) pairs, not a Map, so the order CPU, Memory,
   * Network, BlockIO, PIDs and the order of metrics within each category are kept as written. In
   * the lists shown, no name is repeated within a category. Several names carry a dotted prefix
   * such as "stats." or "cpu_usage.", and that prefix is part of the name string itself.
   */
  override val metricsByCategory = List(
    (CpuCategory, List(
      CpuPercentage,
      MetricDefinition("online_cpus", UnitCount, "Number of CPUs online"),
      MetricDefinition("system_cpu_usage", UnitNanoseconds, "Host's cumulative CPU usage"),
      MetricDefinition("cpu_usage.percpu_usage", UnitNanoseconds, "Respective usage for every CPU (with cpu=[0..x])"),
      MetricDefinition("cpu_usage.total_usage", UnitNanoseconds, "Total CPU time consumed"),
      MetricDefinition("cpu_usage.usage_in_kernelmode", UnitNanoseconds, "CPU usage in the kernel mode"),
      MetricDefinition("cpu_usage.usage_in_usermode", UnitNanoseconds, "CPU usage in the user mode"),
      MetricDefinition("throttling_data.periods", UnitCount, "Number of enforcement intervals that have elapsed"),
      MetricDefinition("throttling_data.throttled_periods", UnitCount, "Number of enforcement intervals that have been throttled"),
      MetricDefinition("throttling_data.throttled_time", UnitNanoseconds, "Total CPU time has been throttled"))
    ),
    (MemoryCategory, List(
      MetricDefinition("failcnt", UnitCount, "Times of memory usage hit the limits"),
      MetricDefinition("limit", UnitBytes, "Memory limit set on the container (or on the host if it's not set on container)"),
      MetricDefinition("max_usage", UnitBytes, "Maximum of memory usage"),
      MemoryPercentage,
      MetricDefinition("usage", UnitBytes, "Current memory usage"),
      MetricDefinition("stats.active_anon", UnitBytes, "The anonymous memory that has been identified as active by the kernel"),
      MetricDefinition("stats.active_file", UnitBytes, "The file cache memory that has been identified as active by the kernel"),
      MetricDefinition("stats.cache", UnitBytes, "The memory used by the processes of this cgroup that can be associated precisely with a block on a block device"),
      MetricDefinition("stats.hierarchical_memory_limit", UnitBytes, "The hierarchical memory limit"),
      MetricDefinition("stats.inactive_anon", UnitBytes, "The anonymous memory that has been identified as inactive by the kernel"),
      MetricDefinition("stats.inactive_file", UnitBytes, "The file cache memory that has been identified as inactive by the kernel"),
      MetricDefinition("stats.mapped_file", UnitBytes, "The cache memory mapped by the processes in the cgroup"),
      MetricDefinition("stats.pgfault", UnitCount, "The number of times that a process of the cgroup triggered a 'page fault'"),
      MetricDefinition("stats.pgmajfault", UnitCount, "The number of times that a process of the cgroup triggered a 'major fault'"),
      MetricDefinition("stats.pgpgin", UnitCount, "The number of times that the system has paged in from disk"),
      MetricDefinition("stats.pgpgout", UnitCount, "The number of times that the system has paged out to disk"),
      MetricDefinition("stats.rss", UnitBytes, "The memory that does not correspond to anything on disk: stacks, heaps, or anonymous memory maps"),
      MetricDefinition("stats.rss_huge", UnitBytes, "The anonymous memory transparent huge pages"),
      MetricDefinition("stats.unevictable", UnitBytes, "The memory that cannot be reclaimed"),
      MetricDefinition("stats.writeback", UnitBytes, "File anonymous cache that are queued for syncing to disk"),
      MetricDefinition("stats.total_active_anon", UnitBytes, "The anonymous memory that has been identified as active by the kernel (includes sub-cgroups)"),
      MetricDefinition("stats.total_active_file", UnitBytes, "The file cache memory that has been identified as active by the kernel (includes sub-cgroups)"),
      MetricDefinition("stats.total_cache", UnitBytes, "The memory used by the processes of this cgroup that can be associated precisely with a block on a block device (includes sub-cgroups)"),
      MetricDefinition("stats.total_inactive_anon", UnitBytes, "The anonymous memory that has been identified as inactive by the kernel (includes sub-cgroups)"),
      MetricDefinition("stats.total_inactive_file", UnitBytes, "The file cache memory that has been identified as inactive by the kernel (includes sub-cgroups)"),
      MetricDefinition("stats.total_mapped_file", UnitBytes, "The cache memory mapped by the processes in the control group (includes sub-cgroups)"),
      MetricDefinition("stats.total_pgfault", UnitCount, "The number of times that a process of the cgroup triggered a 'page fault' (includes sub-cgroups)"),
      MetricDefinition("stats.total_pgmajfault", UnitCount, "The number of times that a process of the cgroup triggered a 'major fault' (includes sub-cgroups)"),
      MetricDefinition("stats.total_pgpgin", UnitCount, "The number of times that the system has paged in from disk (includes sub-cgroups)"),
      MetricDefinition("stats.total_pgpgout", UnitCount, "The number of times that the system has paged out to disk (includes sub-cgroups)"),
      MetricDefinition("stats.total_rss", UnitBytes, "The memory that does not correspond to anything on disk: stacks, heaps, or anonymous memory maps (includes sub-cgroups)"),
      MetricDefinition("stats.total_rss_huge", UnitBytes, "The anonymous memory transparent hugepages (includes sub-cgroups)"),
      MetricDefinition("stats.total_unevictable", UnitBytes, "The memory that cannot be reclaimed (includes sub-cgroups)"),
      MetricDefinition("stats.total_writeback", UnitBytes, "File anonymous cache that are queued for syncing to disk (includes sub-cgroups)"))),
    (NetworkCategory, List(
      MetricDefinition("rx_bytes", UnitBytes, "Data volume (received)"),
      MetricDefinition("rx_dropped", UnitCount, "Number of dropped packets (received)"),
      MetricDefinition("rx_errors", UnitCount, "Number of error packets (received)"),
      MetricDefinition("rx_packets", UnitCount, "Number of total packets (received)"),
      MetricDefinition("tx_bytes", UnitBytes, "Data volume (transmitted)"),
      MetricDefinition("tx_dropped", UnitCount, "Number of dropped packets (transmitted)"),
      MetricDefinition("tx_errors", UnitCount, "Number of error packets (transmitted)"),
      MetricDefinition("tx_packets", UnitCount, "Number of total packets (transmitted)"))),
    (BlkioCategory, List(
      MetricDefinition("io_merged_recursive", UnitCount, "Number of bios/requests merged into requests belonging to all the descendant cgroups"),
      MetricDefinition("io_queue_recursive", UnitCount, "Number of requests queued up at any given instant from all the descendant cgroups"),
      MetricDefinition("io_service_bytes_recursive", UnitBytes, "Number of bytes transferred to/from the disk from all the descendant cgroups"),
      MetricDefinition("io_service_time_recursive", UnitMilliseconds, "Amount of time between request dispatch and request completion from all the descendant cgroups"),
      MetricDefinition("io_serviced_recursive", UnitCount, "Total number of block I/O requests serviced in that container"),
      MetricDefinition("io_time_recursive", UnitMilliseconds, "Disk time allocated to all devices from all the descendant cgroups"),
      MetricDefinition("io_wait_time_recursive", UnitMilliseconds, "Amount of time the IOs for this cgroup spent waiting in the scheduler queues for service from all the descendant cgroups"),
      MetricDefinition("sectors_recursive", UnitCount, "Number of sectors transferred to/from disk from all the descendant cgroups"))),
    (PidsCategory, List(
      MetricDefinition("current", UnitCount, "Number of PIDs")))
  )

  /**
   * Returns the first definition in allMetricDefinitions whose name equals the argument exactly
   * and case-sensitively, or None. Because the dotted prefix is part of the name, searching
   * "cache" does not return the Memory entry "stats.cache"; only "stats.cache" does. Likewise
   * "CPU_PERCENTAGE" misses "cpu_percentage".
   */
  def searchMetricDefinitionByName(name: String): Option[MetricDefinition] = allMetricDefinitions.find(_.name == name)
}
