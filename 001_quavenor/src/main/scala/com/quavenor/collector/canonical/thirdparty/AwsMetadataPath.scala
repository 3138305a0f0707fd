/*
 * A path variant with optional region, namespace and string tag-filter limits, all defaulting to
 * None.
 */
package com.quavenor.collector.canonical.thirdparty

case class AwsMetadataPath
(
  limitToRegions: Option[List[String]] = None,
  limitToNamespaces: Option[List[String]] = None,
  tagFilters: Option[List[String]] = None
) extends ThirdPartyPath
