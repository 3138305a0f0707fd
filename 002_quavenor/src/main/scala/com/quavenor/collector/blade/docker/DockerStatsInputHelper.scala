/*
 * Forwards a container's stats samples to the pipeline, thinning them to the blade's poll
 * interval. writeToPipeline compares each sample's read time with lastTimestamp, and only
 * statsReceived moves that timestamp forward.
 */
package com.quavenor.collector.blade.docker

import com.github.dockerjava.api.command.StatsCmd
import com.github.dockerjava.api.model.Statistics
import com.quavenor.util.time.TimeConstants._

trait DockerStatsInputHelper
    extends DockerContainerInput[StatsCmd, Statistics, DockerStats] {

  def blade: DockerStatsBlade

  override protected def manager = blade.manager

  override protected def writeToPipeline(native: Statistics) {
    updateThreadName
    val stats = DockerStats(native)
    // With pollInterval 10000 ms and the last sample read at 0 ms, a new sample is forwarded only
    // if it was read after 9000 ms.
    Option(pipeline) match {
      case None => debug(s"Drop stats on [${stats.read}] because pipeline is null")
      // Forward at most one sample per poll interval, allowing one second of slack
      case _ if stats.read.millis > (lastTimestamp.get.millis + blade.pollInterval - 1.secondsAsMs) => statsReceived(stats)
      case _ => debug(s"Drop stats on [${stats.read}] because less than poll interval")
    }
  }

  override protected def getMonitorCommand = client.getStatsCmd(inputId)

  private def statsReceived(stats: DockerStats): Unit = {
    lastTimestamp.set(stats.read)
    pipeline << stats
  }
}
