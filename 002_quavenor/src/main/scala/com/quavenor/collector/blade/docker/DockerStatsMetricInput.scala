package com.quavenor.collector.blade.docker

import com.quavenor.collector.input.MetricInput
import com.quavenor.receiver.metrics.MetricDatapoint

/**
 * Sends a container's stats samples as metric datapoints: the blade's selected metrics (all when
 * none is selected), stamped with the sample's read time.
 */
class DockerStatsMetricInput(val container: DockerContainer, val blade: DockerStatsBlade)
    extends DockerStatsInputHelper with MetricInput[DockerStats] {
  setBladePipeline(blade._pipeline)
  setMessageFilter(blade.messageFilter)

  override def category = "dockerstats"

  def getDataPoints(stats: DockerStats): Iterable[MetricDatapoint] = DockerExtractor.extractAll(stats, blade.getConfig.metrics)

  override def getTimestamp(stats: DockerStats): Long = stats.timeStamp
}
