package com.quavenor.collector.blade.docker

import com.quavenor.receiver.metrics.MetricDatapoint
import com.quavenor.util.log.Logging

/**
 * Datapoints drawn from one stats sample. safeMetrics gives none when drawing them fails, so one
 * extractor's failure doesn't lose the others' datapoints.
 */
trait SafeDockerMetrics extends Logging {

  def dockerStats: DockerStats

  def metrics: Set[MetricDatapoint]

  def safeMetrics: Set[MetricDatapoint] =
    try metrics
    catch {
      case e: Exception =>
        warn(e, s"${getClass.getSimpleName} failed on the stats read at ${dockerStats.read}")
        Set.empty
    }
}
