/*
 * A CloudWatchTagFiltersPath whose only field is the optional tag filters.
 */
package com.quavenor.collector.canonical.thirdparty

case class KinesisMetricPath
(
  tagFilters: Option[List[TagFilters]] = None
) extends CloudWatchTagFiltersPath
