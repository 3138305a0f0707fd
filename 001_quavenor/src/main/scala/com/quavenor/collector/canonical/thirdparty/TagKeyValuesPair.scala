/*
 * Associates a tag name with its list of values.
 */
package com.quavenor.collector.canonical.thirdparty

case class TagKeyValuesPair
(
  name: String,
  values: List[String]
)
