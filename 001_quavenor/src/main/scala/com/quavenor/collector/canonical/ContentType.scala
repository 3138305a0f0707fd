/*
 * Wraps a content type string; the companion holds two underscore-prefixed key constants.
 */
package com.quavenor.collector.canonical

case class ContentType(contentType: String)

object ContentType {
  val ContentType = "_contentType"
  val PrimaryMetricType = "_primaryMetricType"
}
