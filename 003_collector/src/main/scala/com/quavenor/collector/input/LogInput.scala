package com.quavenor.collector.input

import com.quavenor.collector.blade.{Filterable, LogFilterable}
import com.quavenor.collector.input.processor.LogToMessageConverter
import com.quavenor.util.pipeline.Processor

/**
 * An input whose messages carry a log line; they become plain-text collector messages.
 */
trait LogInput[T] extends Input[T] with LogConvertible[T] {

  implicit def filterable: Filterable[T] = new LogFilterable[T](this)

  override def sizeOf(data: T): Long = getLogLine(data).length

  def makeConverter(input: Input[T]): Processor[List[MessageWithPosition[T]], MessageGroup] = new LogToMessageConverter[T](this)
}
