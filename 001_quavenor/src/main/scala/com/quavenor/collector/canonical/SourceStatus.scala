/*
 * Builds a SourceStatus for a source: sources that send heartbeats get a general status carrying a
 * caller-supplied lastSeenAlive, and all others get an always-on status timestamped from
 * TimeSource.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.time.TimeSource

case class SourceStatus(lastSeenAlive: Long, statusType: SourceStatusType, universalSourceState:Option[CollectionHealthState])

sealed trait SourceStatusType
case object AlwaysOnStatus extends SourceStatusType
case object GeneralStatus extends SourceStatusType

object AlwaysOnSourceStatus extends TimeSource {
  /**
   * Takes lastSeenAlive from TimeSource's now rather than from the caller.
   */
  def apply(universalSourceState: Option[CollectionHealthState] = None) =
    new SourceStatus(now, AlwaysOnStatus, universalSourceState=universalSourceState)
}

object GeneralSourceStatus extends TimeSource {
  def apply(lastSeenAlive: Long, universalSourceState: Option[CollectionHealthState] = None) =
    new SourceStatus(lastSeenAlive,
                     GeneralStatus,
                     universalSourceState=universalSourceState)
}

object SourceStatus {
  // Sources sending heartbeats need a lastSeenAlive; all others are treated as always on.
  def apply(source: Source, lastSeenAlive: Option[Long], universalSourceState: Option[CollectionHealthState] = None) = 
    if (source.sendingHeartbeats) {
      // A heartbeat source given None throws IllegalStateException instead of falling back to an
      // always-on status.
      lastSeenAlive.map(GeneralSourceStatus(_, universalSourceState)).getOrElse {
        throw new IllegalStateException("Must provide non-empty lastSeenAlive for this source type")
      }
    } else {
      AlwaysOnSourceStatus(universalSourceState)
    }
}
