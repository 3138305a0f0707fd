package com.quavenor.collector.input

import com.quavenor.receiver.metrics.MetricDatapoint

/**
 * Reads the datapoints a message carries; by default a message is stamped with the time it is converted.
 */
trait MetricConvertible[T] {
  def getDataPoints(t: T): Iterable[MetricDatapoint]

  def getTimestamp(t: T): Long = System.currentTimeMillis()
}
