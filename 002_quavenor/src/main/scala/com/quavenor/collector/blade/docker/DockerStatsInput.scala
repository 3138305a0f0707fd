package com.quavenor.collector.blade.docker

/**
 * Sends a container's stats samples as JSON log lines.
 */
class DockerStatsInput(val container: DockerContainer, val blade: DockerStatsBlade)
    extends DockerStatsInputHelper with DockerMessageInputHelper[DockerStats] {
  setBladePipeline(blade._pipeline)
  setMessageFilter(blade.messageFilter)

  override def category = "dockerstats"
}
