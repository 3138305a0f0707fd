package com.quavenor.collector.input

/**
 * Encapsulates the number of messages read in and out.
 */
case class MessageCountStats(messagesIn: Long, messagesOut: Long)
