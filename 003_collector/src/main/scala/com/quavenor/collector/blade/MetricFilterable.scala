/*
 * Turns any value that has a MetricConvertible into a comma-joined string of its datapoints for
 * filtering, and converting back returns oldValue unchanged.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.MetricConvertible

class MetricFilterable[T] (val converter: MetricConvertible[T]) extends Filterable[T] {
  override def asFilterableString(t: T): FilterableString = {
    FilterableString(converter.getDataPoints(t).map(_.nameDimensionMetadataString).mkString(","))
  }
  /**
   * Does the same comma join, but over each datapoint's name only.
   */
  def asFilterableStringOld(t: T): FilterableString = {
    FilterableString(converter.getDataPoints(t).map(_.name).mkString(","))
  }
  override def fromFilterableString(string: FilterableString, oldValue: T) = { oldValue }
}
