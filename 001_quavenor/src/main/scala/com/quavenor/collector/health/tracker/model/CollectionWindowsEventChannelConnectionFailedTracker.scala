/*
 * Fixed tracker identity reporting a Windows event channel connection error under the event log
 * collection tracker id.
 */
package com.quavenor.collector.health.tracker.model

class CollectionWindowsEventChannelConnectionFailedTracker extends InstalledCollectorTrackerIdentity(
  InstalledCollectorKeyedTrackerId.WindowsEventLogCollectionBrokenTracker,
  InstalledCollectorKeyedError.EventChannelConnectionError,
  KeyedInstalledCollectorTrackerDescription.EventChannelConnectionFailed)
