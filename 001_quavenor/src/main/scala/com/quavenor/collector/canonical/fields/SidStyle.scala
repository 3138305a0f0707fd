/*
 * SidStyle values with fixed ids: Both 0, SID 1, UserName 2.
 */
package com.quavenor.collector.canonical.fields

object SidStyle extends Enumeration {
  type SidStyle = Value
  val Both = Value(0)
  val SID = Value(1)
  val UserName = Value(2)

}
