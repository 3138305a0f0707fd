/*
 * Turns a container's memory statistics into a set of datapoints for the memory category's metric
 * definitions. Only definitions accepted by the supplied filter are used. Values at or above 9e18
 * are discarded.
 */
package com.quavenor.collector.blade.docker

import com.quavenor.interchange.collector.DockerMetricDefinitions
import com.quavenor.interchange.collector.{MetricCategory, MetricDefinition}
import com.quavenor.receiver.metrics.MetricDatapoint

class MemoryStatsExtractor(
                            override val dockerStats: DockerStats,
                            override val filter: (MetricDefinition) => Boolean
                          ) extends DockerExtractor {
  override protected def category: MetricCategory = DockerMetricDefinitions.MemoryCategory

  override def input: AnyRef = dockerStats.native.getMemoryStats

  /**
   * Only values below 9e18 survive, so a reading of 9.3e18 yields None rather than a datapoint.
   */
  override def extractValue(path: String, stats: AnyRef = input): Option[Double] = {
    // Drop implausibly large values
    super.extractValue(path).filter(_ < 9e18)
  }

  /**
   * The category's definitions are filtered and each is turned into at most one datapoint.
   * memory_percentage always yields nothing here.
   */
  override def metrics: Set[MetricDatapoint] = {
    DockerMetricDefinitions.getMetricsInCategory(category).toSet.filter(filter).flatMap { definition =>
      definition.name match {
        case "memory_percentage" =>
          // memory_percentage is not extracted here
          None
        case _ =>
          createDatapoint(definition)
      }
    }
  }
}
