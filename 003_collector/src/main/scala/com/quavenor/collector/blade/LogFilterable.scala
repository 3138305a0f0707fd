/*
 * Adapts a LogConvertible into a Filterable: the value's log line becomes the filterable text, and
 * filtered text is written back into the old value.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.LogConvertible

class LogFilterable[T](val converter: LogConvertible[T]) extends Filterable[T] {

  def asFilterableString(t: T): FilterableString = {
    FilterableString(converter.getLogLine(t))
  }

  def fromFilterableString(string: FilterableString, oldValue: T): T = {
    converter.withLogLine(oldValue, string.string)
  }
}
