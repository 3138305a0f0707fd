/*
 * Identifies a collector health tracker by id, error and description enumerations plus extra
 * string fields, and wraps it with a healthy flag in the Avro HealthStatus message. Enums are sent
 * as their integer ids, and maps are converted between Scala strings and Java CharSequence maps.
 */
package com.quavenor.collector.health.tracker.model

import java.util

import com.quavenor.interchange.collector.v1.{HealthStatus, InstalledCollectorTrackerIdentityAvro}

import scala.jdk.CollectionConverters._

case class InstalledCollectorTrackerIdentity(id: InstalledCollectorKeyedTrackerId.Value,
                                             error: InstalledCollectorKeyedError.Value,
                                             description: KeyedInstalledCollectorTrackerDescription.Value,
                                             additionalFields: Map[String, String] = Map()) {

  def toHealthStatus(isHealthy: Boolean): HealthStatus = {
    val identityAvro = new InstalledCollectorTrackerIdentityAvro(
      this.id.id,
      this.error.id,
      this.description.id,
      toAvro(this.additionalFields))
    HealthStatus.newBuilder()
      .setIdentifier(identityAvro)
      .setIsHealthy(isHealthy)
      .build()
  }

  private def toAvro(scalaMap: Map[String, String]): util.Map[CharSequence, CharSequence] =
    scalaMap.map { case (k, v) => (k: CharSequence) -> (v: CharSequence) }.asJava

  /**
   * Joins only id and error, leaving out the description and extra fields.
   */
  def toImmutableString = s"$id+$error"
}

object InstalledCollectorTrackerIdentity {
  private def fromAvro(avroMap: util.Map[CharSequence, CharSequence]): Map[String, String] =
    avroMap.asScala.map { case (k, v) => k.toString -> v.toString }.toMap
}
