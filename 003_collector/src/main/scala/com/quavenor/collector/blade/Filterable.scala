/*
 * Type class that turns a value into a FilterableString and rebuilds it from one.
 */
package com.quavenor.collector.blade

trait Filterable[T] {
  def asFilterableString(t: T): FilterableString

  def fromFilterableString(string: FilterableString, oldValue: T): T
}
