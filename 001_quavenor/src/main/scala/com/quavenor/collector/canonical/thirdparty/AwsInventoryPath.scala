/*
 * A path variant with optional region and namespace limits, both defaulting to None.
 */
package com.quavenor.collector.canonical.thirdparty

case class AwsInventoryPath
(
  limitToRegions: Option[List[String]] = None,
  limitToNamespaces: Option[List[String]] = None
) extends ThirdPartyPath
