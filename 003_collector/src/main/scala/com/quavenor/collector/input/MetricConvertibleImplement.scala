package com.quavenor.collector.input

import com.quavenor.receiver.metrics.MetricDatapoint

/**
 * A datapoint carries itself and its own time.
 */
trait MetricConvertibleImplement extends MetricConvertible[MetricDatapoint] {
  def getDataPoints(dp: MetricDatapoint): Iterable[MetricDatapoint] = List(dp)

  override def getTimestamp(dp: MetricDatapoint): Long = dp.timestamp
}
