/*
 * Common type for collector sources. Contents is an empty string unless a subclass overrides it.
 */
package com.quavenor.scala.collector

trait CollectorSource {
  val contents: String = ""
}
