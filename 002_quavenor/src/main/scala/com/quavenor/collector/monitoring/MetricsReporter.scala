/*
 * Builds plain-text metric reports by running a list of gatherers, each of which pushes formatted
 * lines through a callback. MetricsReporter.process concatenates every emitted line and continues
 * past a failing gatherer, logging the failure according to its type. CompositeMetricsReporter
 * merges the gatherers of several reporters. SigarCollectorMetricsReporter reads host statistics
 * and its own process's statistics through one shared Sigar instance. ProcessMemoryReporter
 * reports JVM memory pools and thread and CPU data from management beans, as "[name] - a, b"
 * lines.
 */
package com.quavenor.collector.monitoring

import java.lang.management._

import com.quavenor.collector.blade.sigar._
import com.quavenor.util.log.Logging
import org.hyperic.sigar.{Sigar, SigarException}

import scala.jdk.CollectionConverters._

trait MetricsReporter extends Logging {
  val gatherers: List[MetricGatherer[String]]
  val GathererSeparator: String = "\n"

  /**
   * Each emitted line is followed by the separator, so lines "a" and "b" give "a\nb\n", and no
   * lines give "". A gatherer that throws keeps any lines it already emitted, and later gatherers
   * still run.
   */
  def process: String = {
    val result = StringBuilder.newBuilder

    gatherers.foreach(gatherer => {
      try {
        gatherer.gatherData(s => {
          result append s + GathererSeparator
        })
      } catch {
        case e: UnsatisfiedLinkError =>
          this.warn("SIGAR unavailable. Not collecting process metrics")
        case e: SigarException =>
          this.debug("Unable to collect process metric. Reason: " + e.getMessage)
        case e: Exception =>
          this.error(e, "Exception while gathering data")
      }
    })

    result.toString()
  }

  def stop: Unit = { }

}

class CompositeMetricsReporter(reporters: List[MetricsReporter]) extends MetricsReporter {
  /**
   * Flattens in list order, so the output groups lines reporter by reporter.
   */
  override lazy val gatherers: List[MetricGatherer[String]] = reporters.flatMap(_.gatherers)
}

class SigarCollectorMetricsReporter extends MetricsReporter with Logging {

  val sigar: Sigar = new Sigar

  /**
   * Falls back to -1 if the native library is missing or the lookup fails. The process filter then
   * matches only pid -1.
   */
  val collectorPid: Long = try {
    sigar.getPid
  } catch {
    case e: UnsatisfiedLinkError =>
      warn("SIGAR library not available")
      -1
    case e: Exception =>
      warn(e, "Unable to get Collector PID")
      -1
  }
  /**
   * All gatherers share the one Sigar instance, and this order fixes the output order.
   */
  override val gatherers = List(
    new SystemCPUGatherer(sigar),
    new SystemMemoryGatherer(sigar),
    new SystemDiskStatsGatherer(sigar),
    new SystemProcStatGatherer(sigar),
    new SystemNetworkStatsGatherer(sigar),
    new SystemNetstatGatherer(sigar),
    new SystemSwapGatherer(sigar),
    new ProcessStatsGatherer(sigar, _.pid == collectorPid)
  )
}

trait MetricsReporterFormatter extends SigarMetricFormatting{
  /**
   * For example, formatLine("X", List("a=1", "b=2")) gives "[X] - a=1, b=2", and empty args give
   * "[X] - ".
   */
  def formatLine(lineName: String, args: List[String]) = {
    //e.g.  [MemPool Par Eden Space] - committed=229.1 MB, used=168.6 MB, max=251.2 MB, init=2.3 MB
    s"[${lineName}] - ${args.mkString(", ")}".toString
  }
}

class ProcessMemoryReporter
  extends MetricsReporter
  with Logging
  with MetricsReporterFormatter {

  class MemoryGatherer extends GenericStringGatherer {

    val memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans

    def gatherData(process: String => Unit): Unit = {
      memoryPoolMXBeans.asScala.foreach(memoryPoolMXBean => {
        val poolName = memoryPoolMXBean.getName

        def formatMemoryPoolOutput(name: String, value: Long) = formatMetricOutput(name, value)

        val heapUsage = memoryPoolMXBean.getUsage

        val committed = formatMemoryPoolOutput("committed", heapUsage.getCommitted)
        val used = formatMemoryPoolOutput("used", heapUsage.getUsed)
        // getMax returns -1 for pools with no defined limit, and that value is passed to the
        // formatter unchanged.
        val max = formatMemoryPoolOutput("max", heapUsage.getMax)
        val init = formatMemoryPoolOutput("init", heapUsage.getInit)

        process(formatLine(poolName, List(committed, used, max, init)))
      })
    }
  }

  class UsageBeanGathererSigar extends GenericStringGatherer {
    val threadMXBean: ThreadMXBean = ManagementFactory.getThreadMXBean
    val osMXBean: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean

    def gatherData(process: String => Unit): Unit = {
      def formatMiscOutput(name: String, value: Int) = formatMetricOutput(name, value)
      def formatMiscOutputS(name: String, value: String) = formatMetricOutput(name, value)

      val threadCount = formatMiscOutput("thread_count", threadMXBean.getThreadCount)
      val arch = formatMiscOutputS("arch", osMXBean.getArch)
      val numCpuAvailable = formatMiscOutput("num_cpu_available", osMXBean.getAvailableProcessors)

      process(formatLine("MXBean Misc Info", List(threadCount, arch, numCpuAvailable)))
    }
  }

  /**
   * One line is produced per memory pool, followed by a single misc line.
   */
  override val gatherers: List[GenericStringGatherer] = List(
    new MemoryGatherer(),
    new UsageBeanGathererSigar()
  )

}
