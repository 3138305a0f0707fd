/*
 * Builds a tracker identity for a collector file path judged invalid, filed under the
 * file-collection-broken tracker id with the path attached.
 */
package com.quavenor.collector.health.tracker.model

import com.quavenor.collector.health.tracker.model.InstalledCollectorKeyedError.InvalidFilePathError
import com.quavenor.collector.health.tracker.model.InstalledCollectorKeyedTrackerId.FileCollectionBrokenTracker

/**
 * The path goes into additionalFields under the key "path", so each instance carries its own
 * offending path.
 */
class CollectionInvalidFilePathTracker(path: String) extends InstalledCollectorTrackerIdentity(
  id = FileCollectionBrokenTracker,
  error = InvalidFilePathError,
  description = KeyedInstalledCollectorTrackerDescription.InvalidFilePath,
  additionalFields = Map("path" -> path)
)
