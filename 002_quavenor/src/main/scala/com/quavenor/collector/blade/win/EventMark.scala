package com.quavenor.collector.blade.win

/**
 * @param startRN  record number of the start log in log source
 * @param bookmark EVT_HANDLE in String
 */
final case class EventMark(startRN: Long, bookmark: String)

object EventMark {
  /**
   * Starts at record 0 with a null bookmark, not an empty string.
   */
  def default = EventMark(0L, null)
}
