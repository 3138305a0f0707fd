package com.quavenor.collector.input

import com.quavenor.collector.blade.{Filterable, MetricFilterable}
import com.quavenor.collector.input.processor.MetricMessagePayloadConverter
import com.quavenor.util.pipeline.Processor

/**
 * An input whose messages carry metric datapoints; each datapoint becomes its own collector message.
 */
trait MetricInput[T] extends Input[T] with MetricConvertible[T] {

  implicit def filterable: Filterable[T] = new MetricFilterable[T](this)

  def makeConverter(input: Input[T]): Processor[List[MessageWithPosition[T]], MessageGroup] = new MetricMessagePayloadConverter[T](this)
}
