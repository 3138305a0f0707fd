package com.quavenor.interchange.collector

import com.quavenor.receiver.metrics.MetricDatapoint
import scala.collection.mutable

/**
  * When sent a string in the carbon 2.0 format returns a MetricDatapoint object.
  *
  * Carbon 2.0 spec:
  * {{{<key1=val1 key2=val2 ...>  <meta1=val1 ...> <value> <timestamp>}}}
  *
  * By default this parser would validate for valid timestamp.
  * It can be configured not to throw exception on finding an invalid timestamp.
  *
  * Sample text line:
  * {{{metric=myMetric foo=bar  unit=ms 42 1510960875}}}
  *
  */
object Carbon2Parser extends MetricFormatParser {
  private val singleSpace = " "
  private val doubleSpace = "  "

  override def parse(plainText : String, throwOnInvalidTimestamp: Boolean = true) : MetricDatapoint = {

    // The double space alone separates dimensions from the rest. Trimming first keeps leading or
    // trailing spaces from producing an empty first component.
    val components = plainText.trim().split(doubleSpace)

    val dimensionMap: Map[String, String] = toMap(components(0).split(singleSpace))

    val rightParts = components(1).split(singleSpace)
    // All tokens except the final two are metadata. For example, "unit=ms 42 1510960875" gives
    // metadata unit=ms, value 42 and timestamp 1510960875.
    val metadataMap = toMap(rightParts.slice(0, rightParts.length - 2))

    val value = rightParts(rightParts.length - 2).toDouble

    val timestamp = getTimestamp(rightParts, rightParts.length - 1, plainText, throwOnInvalidTimestamp)

    MetricDatapoint(timestamp, Some(value), "", "", dimensionMap, metadataMap)
  }

  private def toMap(input : Array[String]) : Map[String, String] = {
    val map : mutable.Map[String, String] = new mutable.HashMap[String, String]()

    input.
      map(pair => pair.split("=")).
      foreach(pair => {
        if (pair(0) == null || pair(0).trim().isEmpty) {
          throw new MetricFormatException("Error: Tag name is blank or whitespaces")
        } else {
          // If a tag name repeats, the value seen last wins.
          map.put(pair(0), pair(1))
        }
      })

    map.toMap
  }
}
