/*
 * Fixes the element type to MetricDatapoint and supplies an implicit Filterable that uses a
 * MetricFilterable over MetricConvertibleImplement.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.MetricConvertibleImplement
import com.quavenor.receiver.metrics.MetricDatapoint

trait MetricDatapointMessages   {
  type T = MetricDatapoint

  implicit def filterable: Filterable[MetricDatapoint] = new MetricFilterable[MetricDatapoint](new MetricConvertibleImplement {})
}
