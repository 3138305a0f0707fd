/*
 * Reads a file as text, parses it with json4s native and casts the result to JObject, closing the
 * source even if parsing or the cast fails. sampleJsonFromPath joins base and location by plain
 * concatenation, so base needs its own trailing separator.
 */
package com.quavenor.collector.canonical.json

import java.io.File
import org.json4s._
import org.json4s.native.JsonMethods

object JsonSerializerUtil {

  def sampleJsonFromFile(location: File): JObject = {
    val content = scala.io.Source.fromFile(location)
    try {
      JsonMethods.parse(content.getLines().mkString("\n")).asInstanceOf[JObject]
    } finally {
      content.close()
    }
  }

  def sampleJsonFromPath(base: String, location: String): JObject = {
    val file = new File(base + location)
    sampleJsonFromFile(file)
  }

}
