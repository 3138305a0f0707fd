/*
 * Lets json4s write a java.util.TimeZone as a JSON string of its zone ID and read such a string
 * back into a TimeZone.
 */
package com.quavenor.collector.canonical.json

import org.json4s.JsonAST.JString
import org.json4s.{Formats, JValue, Serializer, TypeInfo}

class TimeZoneSerializer extends Serializer[java.util.TimeZone] {
  val TimeZoneClass = classOf[java.util.TimeZone]

  def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), java.util.TimeZone] = {
    case (TypeInfo(TimeZoneClass, _), JString(displayName)) =>
      // An unrecognised ID yields the GMT zone rather than an error.
      java.util.TimeZone.getTimeZone(displayName)
  }

  def serialize(implicit format: Formats): PartialFunction[Any, JString] = {
    case x: java.util.TimeZone => JString(x.getID)
  }
}
