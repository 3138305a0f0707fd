package com.quavenor.collector.canonical

import java.io.File

/**
  * Collect logs and events from Docker.
  *
  * @param base Base source properties common to all sources.
  * @param uri The URI for the Docker API. Most likely unix:///var/run/docker.sock.
  * @param specifiedContainers The list of containers to collect logs and events from. Ignored if allContainers is true.
  * @param allContainers If true, all containers will be included. specifiedContainers will have no effect
  *                      and will be treated as if it were empty.
  * @param certPath Path to TLS certificates.
  * @param collectEvents True if we want to collect events, false otherwise.
  */
@ForCollector(collectorClass = classOf[InstalledCollector])
case class DockerLogSource(override val base: SourceBaseProperties,
                           uri: String,
                           specifiedContainers: List[String],
                           allContainers: Boolean = true,
                           certPath: Option[File] = None,
                           collectEvents: Boolean = true) extends Source(base) {

  /**
   * Leaves base, uri and specifiedContainers null; the rest take their defaults: all containers,
   * no certificate path, events collected.
   */
  def this() = this(null, null, null)

}
