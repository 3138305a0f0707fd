/*
 * A path variant with optional region, namespace and tag-filter limits; its tagFilters field
 * fulfils the CloudWatchTagFiltersPath contract.
 */
package com.quavenor.collector.canonical.thirdparty

case class CloudWatchPath
(
  limitToRegions: Option[List[String]] = None,
  limitToNamespaces: Option[List[String]] = None,
  tagFilters: Option[List[TagFilters]] = None
) extends CloudWatchTagFiltersPath
