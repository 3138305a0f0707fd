/*
 * A path variant naming a container, a prefix and a path expression, all required.
 */
package com.quavenor.collector.canonical.thirdparty

case class AzureBlobPathExpression
(
  container: String,
  prefix: String,
  pathExpression: String
) extends ThirdPartyPath
