/*
 * Feeds the PIDs section of a Docker stats sample, under the PIDs metric category, into the shared
 * DockerExtractor logic.
 */
package com.quavenor.collector.blade.docker

import com.quavenor.interchange.collector.{DockerMetricDefinitions, MetricCategory, MetricDefinition}

class PidsStatsExtractor(override val dockerStats: DockerStats, override val filter: MetricDefinition => Boolean)
  extends DockerExtractor {

  override protected def category: MetricCategory = DockerMetricDefinitions.PidsCategory

  /**
   * Typed AnyRef, so the native PIDs stats object is passed on without conversion.
   */
  override def input: AnyRef = dockerStats.native.getPidsStats
}
