/*
 * Fixed tracker identity reporting a remote connection error, filed under the file collection
 * broken tracker id.
 */
package com.quavenor.collector.health.tracker.model

class CollectionRemoteConnectionFailedTracker extends InstalledCollectorTrackerIdentity(
  InstalledCollectorKeyedTrackerId.FileCollectionBrokenTracker,
  InstalledCollectorKeyedError.RemoteConnectionError,
  KeyedInstalledCollectorTrackerDescription.RemoteConnectionFailed)
