/*
 * Builds the interchange metric objects for long, double, string and boolean values, each carrying
 * a name, a value and an id. getName forms the name by joining a metric name and an attribute.
 */
package com.quavenor.collector.state

import com.quavenor.interchange.collector.v1.{IdWithBooleanMetric, IdWithStringMetric, IdWithDoubleMetric, IdWithLongMetric}
import nl.grons.metrics4.scala.MetricName

object MetricConverter {
  /**
   * For example, a metric named "requests" with attribute "count" gives "requests_count".
   */
  def getName(metricName: MetricName, attribute: String) = "%s_%s".format(metricName.name, attribute)

  /**
   * The id defaults to 0 when the caller gives none.
   */
  def longMetric(name: String, value: Long, id: Long = 0L): IdWithLongMetric = {
    val metric = new IdWithLongMetric
    metric.setMetricName(name)
    metric.setValue(value)
    metric.setId(id)
    metric
  }

  def doubleMetric(name: String, value: Double, id: Long = 0L): IdWithDoubleMetric = {
    val metric = new IdWithDoubleMetric
    metric.setMetricName(name)
    metric.setValue(value)
    metric.setId(id)
    metric
  }

  def stringMetric(name: String, value: String, id: Long = 0L): IdWithStringMetric = {
    val metric = new IdWithStringMetric
    metric.setMetricName(name)
    metric.setValue(value)
    metric.setId(id)
    metric
  }

  def booleanMetric(name: String, value: Boolean, id: Long = 0L): IdWithBooleanMetric = {
    val metric = new IdWithBooleanMetric
    metric.setMetricName(name)
    metric.setValue(value)
    metric.setId(id)
    metric
  }
}
