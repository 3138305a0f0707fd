package com.quavenor.collector.canonical

import java.io.File

import com.quavenor.interchange.collector.DockerMetricDefinitions
import com.quavenor.interchange.types.SelectedMetric
import com.quavenor.util.validation.ValidationNel

/**
  * Collect statistics from Docker.
  *
  * @param base Base source properties common to all sources.
  * @param uri The URI for the Docker API. Most likely unix:///var/run/docker.sock.
  * @param specifiedContainers The list of containers to collect statistics from. Ignored if allContainers is true.
  * @param allContainers If true, all containers will be included. specifiedContainers will have no effect
  *                      and will be treated as if it were empty.
  * @param certPath Path to TLS certificates.
  * @param pollInterval How often, in milliseconds, to take a measurement.
  * @param metrics List of selected metrics to collect.
  */
@ForCollector(collectorClass = classOf[InstalledCollector])
case class DockerStatsSource(override val base: SourceBaseProperties,
                             uri: String,
                             specifiedContainers: List[String],
                             allContainers: Boolean = true,
                             certPath: Option[File] = None,
                             pollInterval: Option[Long] = None,
                             metrics: List[SelectedMetric] = Nil) extends Source(base) {

  /**
   * Leaves base, uri and specifiedContainers null; the rest take their defaults: all containers,
   * no certificate path, no poll interval and an empty metric list.
   */
  def this() = this(null, null, null)

  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    SelectedMetric.validate(metrics, DockerMetricDefinitions)
  }

}
