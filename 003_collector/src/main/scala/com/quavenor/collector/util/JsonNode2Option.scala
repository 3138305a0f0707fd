/*
 * Implicitly turns a JsonNode into an Option of its text; null gives None.
 */
package com.quavenor.collector.util

import com.fasterxml.jackson.databind.JsonNode

object JsonNode2Option {
  implicit def jsonNodeString2OptionString(n: JsonNode): Option[String] = n match {
    case n: JsonNode => Some(n.textValue())
    case _ => None
  }
}
