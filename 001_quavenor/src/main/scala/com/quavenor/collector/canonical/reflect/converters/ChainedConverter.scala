/*
 * Composes two converters into one, with apply running first and then next.
 */
package com.quavenor.collector.canonical.reflect.converters

import com.quavenor.util.macros.Converter

class ChainedConverter(first: Converter, next: Converter) extends Converter {

  override def apply(any: scala.Any): scala.Any = {
    next.apply(first.apply(any))
  }

  override def unapply(any: scala.Any): scala.Any = {
    // The order is reversed so that next's conversion is undone before first's.
    first.unapply(next.unapply(any))
  }
}
