/*
 * Associates a namespace with a list of tag strings.
 */
package com.quavenor.collector.canonical.thirdparty

case class TagFilters
(
  namespace: String,
  tags: List[String]
)
