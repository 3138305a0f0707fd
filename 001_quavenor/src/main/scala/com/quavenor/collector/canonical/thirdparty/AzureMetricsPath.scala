/*
 * A path variant with optional environment, region and namespace limits, and tag filters typed as
 * AzureTagFilters rather than the TagFilters used by CloudWatchPath.
 */
package com.quavenor.collector.canonical.thirdparty

case class AzureMetricsPath
(
  environment: Option[String] = None,
  limitToRegions: Option[List[String]] = None,
  limitToNamespaces: Option[List[String]] = None,
  tagFilters: Option[List[AzureTagFilters]] = None
) extends ThirdPartyPath
