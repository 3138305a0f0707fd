/*
 * Builds a tracker identity for a collector file path whose access was denied, under the same
 * file-collection-broken tracker id.
 */
package com.quavenor.collector.health.tracker.model

import com.quavenor.collector.health.tracker.model.InstalledCollectorKeyedError.PathAccessDeniedError
import com.quavenor.collector.health.tracker.model.InstalledCollectorKeyedTrackerId.FileCollectionBrokenTracker

/**
 * It differs from the invalid-path tracker only in error and description, so both problems share
 * one tracker id.
 */
class CollectionPathAccessDeniedTracker(path: String) extends InstalledCollectorTrackerIdentity(
  id = FileCollectionBrokenTracker,
  error = PathAccessDeniedError,
  description = KeyedInstalledCollectorTrackerDescription.PathAccessDenied,
  additionalFields = Map("path" -> path)
)
