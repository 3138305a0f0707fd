/*
 * Adds filterEmpty to strings, mapping null or empty to None.
 */
package com.quavenor.collector.canonical.util

//scalastyle:off
trait RichString {

  implicit class RichString(string: String) {
    def filterEmpty: Option[String] = Option(string).filter(_.nonEmpty)
  }

}
//scalastyle:on
