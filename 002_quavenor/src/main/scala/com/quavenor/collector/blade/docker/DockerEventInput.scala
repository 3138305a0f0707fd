/*
 * Feeds Docker events into the pipeline and message filter it takes from the given log blade when
 * it is built.
 */
package com.quavenor.collector.blade.docker

class DockerEventInput(val blade: DockerLogBlade)
    extends DockerMessageInputHelper[DockerEvent] {
  setBladePipeline(blade._pipeline)
  setMessageFilter(blade.messageFilter)


  override protected def manager: IDockerManager = blade.manager

  override def name = "Docker Events"

  override def inputId = blade.id + "-docker-events"

  override def category = "dockerevents"

  override def host = manager.config.host
  
  def writeToPipeline(event: DockerEvent) {
    // Events that arrive while the input is stopped, or before a pipeline is set, are dropped
    // rather than queued.
    if (running) {
      Option(pipeline) match {
        case None => debug(s"Drop event ${event} because pipeline is null.")
        case Some(p) => p << event
      }
    }
  }
}
