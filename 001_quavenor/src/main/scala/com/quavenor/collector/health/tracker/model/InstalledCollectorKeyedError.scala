/*
 * Defines six collector error kinds as a Scala Enumeration, each with an explicit numeric id and a
 * human-readable message that toString returns and withName matches exactly.
 */
package com.quavenor.collector.health.tracker.model

/**
 * This enumeration defines the possible values of errors.
 */
object InstalledCollectorKeyedError extends Enumeration {

  val InvalidFilePathError = Value(2, "Failed to find the file path")
  val PathAccessDeniedError = Value(3, "Access denied to the specified path")
  val RemoteConnectionError = Value(4, "Failed to establish connection to the remote file source")
  val DockerClientBuildingFailedError = Value(5, "Failed to connect to Docker daemon")
  /**
   * Ids jump from 5 to 11, so InstalledCollectorKeyedError(6) throws NoSuchElementException
   * instead of returning a value.
   */
  val EventChannelConnectionError = Value(11, "Failed to connect to the event channel")
  val HostConnectionError = Value(12, "Failed to establish connection to the host")

}
