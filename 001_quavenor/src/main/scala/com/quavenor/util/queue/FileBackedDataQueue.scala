package com.quavenor.util.queue

/**
 * Default disk limits, in gigabytes, of the collector's disk-backed message queues.
 */
object FileBackedDataQueue {
  val DefaultMaxLogGigabytes: Long = 5L
  val DefaultMaxMetricsGigabytes: Long = 1L
}
