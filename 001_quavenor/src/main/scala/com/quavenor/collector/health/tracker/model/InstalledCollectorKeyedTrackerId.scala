/*
 * Enumerates four tracker ids, each pairing a fixed numeric id with a name usable through
 * withName.
 */
package com.quavenor.collector.health.tracker.model

/**
 * This enumeration defines the possible tracker ids.
 */
object InstalledCollectorKeyedTrackerId extends Enumeration {

  val FileCollectionBrokenTracker = Value(1, "FileCollectionError")
  val DockerCollectionBrokenTracker = Value(2, "DockerCollectionError")
  /**
   * Ids 3 through 6 are undefined here, so applying the enumeration to them throws.
   */
  val WindowsEventLogCollectionBrokenTracker = Value(7, "WindowsEventLogCollectionError")
  val WindowsPerformanceCollectionBrokenTracker = Value(8, "WindowsPerformanceCollectionError")
}
