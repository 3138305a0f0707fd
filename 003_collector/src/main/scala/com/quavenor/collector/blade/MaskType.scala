/*
 * Two masking modes, with explicit ids 1 and 2.
 */
package com.quavenor.collector.blade

object MaskType extends Enumeration {
  type MaskType = Value
  val mask = Value(1)
  val hash = Value(2)
}
