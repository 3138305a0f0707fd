/*
 * Pairs a namespace with tag name/values pairs, as a GenericTagFilters used by AzureMetricsPath.
 */
package com.quavenor.collector.canonical.thirdparty

case class AzureTagFilters
(
  namespace: String,
  tags: List[TagKeyValuesPair]
) extends GenericTagFilters
