package com.quavenor.collector

import com.quavenor.interchange.collector.SyncMode
import com.quavenor.util.log.Logging

/**
 * Holds the collector's source sync mode; a JSON sync manager only syncs while it is Json.
 */
trait JsonSyncModeListener extends Logging {
  @volatile var jsonSyncMode: SyncMode.SyncMode = SyncMode.Json
}
