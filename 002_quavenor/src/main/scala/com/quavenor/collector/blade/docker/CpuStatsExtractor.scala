/*
 * Turns the CPU section of a Docker stats sample into metric datapoints. metrics walks the
 * CPU-category definitions that pass the filter and handles each one in one of three ways: it
 * drops cpu_percentage, expands per-CPU usage into one datapoint per core tagged with that core's
 * index, and hands every other definition to the shared createDatapoint. percpuDatapoints casts
 * the value from input back to CpuStatsConfig.
 */
package com.quavenor.collector.blade.docker

import com.github.dockerjava.api.model.CpuStatsConfig
import com.quavenor.interchange.collector.{DockerMetricDefinitions, MetricCategory, MetricDefinition}
import com.quavenor.receiver.metrics.MetricDatapoint
import scala.jdk.CollectionConverters._

class CpuStatsExtractor (
  override val dockerStats: DockerStats,
  override val filter: MetricDefinition => Boolean)
extends DockerExtractor {
  override protected def category: MetricCategory = DockerMetricDefinitions.CpuCategory
  private val cpu_usage = "cpu_usage"
  private val percpu_usage = "percpu_usage"
  private val tagCpu = "cpu"

  // Returns an empty set when the CPU usage or its per-core list is null. For example, the list
  // [10, 20] gives two datapoints, 10.0 tagged cpu "0" and 20.0 tagged cpu "1".
  private [docker] def percpuDatapoints(definition: MetricDefinition): Set[MetricDatapoint] =
    Option(input.asInstanceOf[CpuStatsConfig].getCpuUsage )
      .flatMap(cpuUsage => Option(cpuUsage.getPercpuUsage))
      .map { percpuUsage =>
      percpuUsage.asScala
        .map(_.toString.toDouble)
        .zipWithIndex
        .flatMap { case(value, index) => createPercpuDatapoint(definition, index, value)}
        .toSet
      }.getOrElse(Set.empty)

  private def createPercpuDatapoint(definition: MetricDefinition, index: Int, value: Double) : Option[MetricDatapoint] = {
    createDatapoint(
      definition = definition,
      getDimensions = { _: MetricDefinition => Map(
        tagCategory -> category.name,
        tagCpu -> index.toString
      )},
      getValue = { _: MetricDefinition => Some(value) }
    )
  }

  override def input: AnyRef = dockerStats.native.getCpuStats

  override def metrics: Set[MetricDatapoint] = {
    DockerMetricDefinitions
      .getMetricsInCategory(category)
      .toSet
      .filter(filter)
      .flatMap { definition: MetricDefinition =>
        definition.name match {
          // Yields no datapoint for this definition.
          case "cpu_percentage" => None
          // A prefix match, so any name that starts with "cpu_usage.percpu_usage" takes the
          // per-core path.
          case name: String if name.startsWith(s"$cpu_usage.$percpu_usage") => percpuDatapoints(definition)
          case _ => createDatapoint(definition)
        }
      }
  }
}
