/*
 * Fixed tracker identity reporting a Docker client build failure under the Docker collection
 * broken tracker id.
 */
package com.quavenor.collector.health.tracker.model

class CollectionDockerClientBuildingFailedTracker extends InstalledCollectorTrackerIdentity(
  InstalledCollectorKeyedTrackerId.DockerCollectionBrokenTracker,
  InstalledCollectorKeyedError.DockerClientBuildingFailedError,
  KeyedInstalledCollectorTrackerDescription.DockerClientBuildingFailed)
