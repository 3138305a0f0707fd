/*
 * Events a source reports: start, stop, input counts with filter stats and pre-filter bytes, and
 * post-filter payload sizes.
 */
package com.quavenor.collector.input

/**
 * Sealed, so every event subtype is declared in this file.
 */
sealed class SourceStatsEvent

case object InputStarted extends SourceStatsEvent

case object InputStopped extends SourceStatsEvent

case class InputData(messagesProcessed: Long,
                     messagesFiltered: Long,
                     filterStats: FilterStats,
                     preFilterBytes: Long) extends SourceStatsEvent

case class SourcePayload(postFilterBytes: Long, postFilterActualMessageSizeMax: Long) extends SourceStatsEvent
