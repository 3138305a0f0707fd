/*
 * Message-content values with fixed ids: FullMessage 0, FirstLine 1, NoMessage 2.
 */
package com.quavenor.collector.canonical.fields

object EventMessage extends Enumeration {
  type EventMessage = Value
  val FullMessage = Value(0)
  val FirstLine = Value(1)
  val NoMessage = Value(2)

}
