package com.quavenor.collector.canonical

/**
 * Indicates that the combined length of the channels of a Local Windows Event Log Source is too long.
 * @param totalLength That total length of all channels combined
 */
case class TooLongEtwChannels(totalLength: Int) extends CollectorStoreValidationFailure
