/*
 * Derives percentage metrics that Docker stats do not report directly: CPU share comes from the
 * difference between the current and previous samples, and memory share is usage over limit. Each
 * calculator's metrics passes its computation by name to createDatapoint. That method checks the
 * filter first, so a value is computed only for accepted definitions, and it tags the result with
 * the definition's category. The companion object holds stats key names and a helper that walks a
 * nested Java map along a dotted path.
 */
package com.quavenor.collector.blade.docker

import com.quavenor.interchange.collector.{DockerMetricDefinitions, MetricDefinition}
import com.quavenor.receiver.metrics.MetricDatapoint

import scala.collection.JavaConverters._

class CpuPercentageCalculator(override val dockerStats: DockerStats,
                              override val filter: MetricDefinition => Boolean) extends StatsCalculator {

  private def cpuStats = dockerStats.native.getCpuStats
  private def preCpuStats = dockerStats.native.getPreCpuStats

  /**
   * Any missing counter yields None, and the return inside getOrElse exits this whole method, not
   * just the fallback.
   */
  private def calculateCpuPercentage: Option[Double] = {
    val cpuTotalUsage: Double = Option(cpuStats.getCpuUsage).map(_.getTotalUsage.toDouble).getOrElse {
      debug("Cpu total usage is not found from Docker stats")
      return None
    }
    val cpuSystemUsage: Double = Option(cpuStats.getSystemCpuUsage).map(_.toDouble).getOrElse {
      debug("Cpu system usage is not found from Docker stats")
      return None
    }
    val preCpuTotalUsage: Double = Option(preCpuStats.getCpuUsage).map(_.getTotalUsage.toDouble).getOrElse {
      debug("Pre cpu total usage is not found from Docker stats")
      return None
    }
    val preCpuSystemUsage: Double = Option(preCpuStats.getSystemCpuUsage).map(_.toDouble).getOrElse {
      debug("Pre cpu system usage is not found from Docker stats")
      return None
    }
    // Fall back to the length of the per-cpu usage list when online cpus is missing
    val numberCpu: Double = Option(cpuStats.getOnlineCpus).map(_.toDouble).getOrElse {
      // getCpuUsage is known to be non-null here, since a null would already have returned at the
      // first check; if the per-cpu list is also absent, numberCpu is 0 and the result is 0.
      Option(cpuStats.getCpuUsage.getPercpuUsage).map(_.size().toDouble).getOrElse(0.0)
    }

    // A non-increasing system counter gives 0 instead of a zero or negative divisor. For example,
    // a total delta of 2e8 over a system delta of 4e9 with 2 cpus gives 0.05 * 2 * 100 = 10.0.
    if (cpuSystemUsage > preCpuSystemUsage) {
      Some((cpuTotalUsage - preCpuTotalUsage) / (cpuSystemUsage - preCpuSystemUsage) * numberCpu * 100)
    } else {
      Some(0.0)
    }
  }

  override def metrics: Set[MetricDatapoint] = createDatapoint(DockerMetricDefinitions.CpuPercentage, calculateCpuPercentage).toSet
}

object StatsCalculator {
  val cpuUsage = "cpu_usage"
  val systemCpuUsage = "system_cpu_usage"
  val totalUsage = "total_usage"
  val onlineCpus = "online_cpus"
  val perCpuUsage = "percpu_usage"
  val usage = "usage"
  val limit = "limit"

  /**
   * A list at the last segment yields its size, so "cpu_usage.percpu_usage" with four entries
   * gives Some(4.0). A list before the end, a missing key, or a path ending on a map gives None. A
   * scalar returns at once, even mid-path, and a non-numeric string throws NumberFormatException.
   */
  def getValue(obj: java.util.Map[String, Object], path: String): Option[Double] = {
    val sections = path.split('.')
    var len = 0
    var current = obj
    if (obj == null) {
      return None
    }

    for (section <- sections) {
      len += 1
      current.get(section) match {
        case map: java.util.Map[String, Object] =>
          current = map
        case l: java.util.List[Object] =>
          return if (len == sections.length) {
            Some(l.size())
          } else {
            None
          }
        case null =>
          return None
        case x =>
          return Option(x).map(_.toString.toDouble)
      }
    }
    None
  }
}

class MemoryPercentageCalculator(override val dockerStats: DockerStats,
                                 override val filter: MetricDefinition => Boolean) extends StatsCalculator {

  private def memoryStats = dockerStats.native.getMemoryStats

  private def calculateMemoryPercentage: Option[Double] = {
    val memoryUsage: Double = Option(memoryStats.getUsage).map(_.toDouble).getOrElse(0.0)
    val memoryLimit: Double = Option(memoryStats.getLimit).map(_.toDouble).getOrElse(0.0)

    // A missing or zero limit reports 0 rather than dividing by zero; 512 used of 2048 gives 25.0.
    if (memoryLimit > 0) {
      Some(memoryUsage / memoryLimit * 100)
    } else {
      Some(0.0)
    }

  }

  override def metrics: Set[MetricDatapoint] =
    createDatapoint(DockerMetricDefinitions.MemoryPercentage, calculateMemoryPercentage).toSet
}

/**
  * Calculate new metrics based on base metrics
  *
  * This is useful to create metrics like % memory used, which can not be obtained directly
  * from docker stats command but can be calculated from base metrics
  */
trait StatsCalculator extends SafeDockerMetrics {

  protected def filter: MetricDefinition => Boolean

  /**
   * calculateValue is by-name, so it runs only after the filter accepts the definition.
   */
  protected def createDatapoint(metricDefinition: MetricDefinition, calculateValue: => Option[Double]): Option[MetricDatapoint] = {
    if (filter(metricDefinition)) {
      val category = DockerMetricDefinitions.getMetricCategory(metricDefinition)
      calculateValue map { value =>
        MetricDatapoint(dockerStats.timeStamp, Some(value), metricDefinition.units,
          metricDefinition.name, Map(DockerExtractor.tagCategory -> category.name), Map())
      }
    } else None
  }
}
