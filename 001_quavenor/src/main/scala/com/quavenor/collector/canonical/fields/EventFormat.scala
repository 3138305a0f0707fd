/*
 * Event format values with fixed ids: PlainText 0, Json 1.
 */
package com.quavenor.collector.canonical.fields

object EventFormat extends Enumeration {
  type EventFormat = Value
  val PlainText = Value(0)
  val Json = Value(1)

}
