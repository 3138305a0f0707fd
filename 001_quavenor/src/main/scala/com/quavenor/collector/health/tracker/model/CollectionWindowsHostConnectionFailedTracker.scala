/*
 * Host connection failure identity whose tracker id the caller chooses, while error and
 * description stay fixed.
 */
package com.quavenor.collector.health.tracker.model

class CollectionWindowsHostConnectionFailedTracker(trackerId: InstalledCollectorKeyedTrackerId.Value) extends InstalledCollectorTrackerIdentity(
  trackerId,
  InstalledCollectorKeyedError.HostConnectionError,
  KeyedInstalledCollectorTrackerDescription.HostConnectionFailed)
