/*
 * A path trait whose implementers expose optional lists of per-namespace TagFilters.
 */
package com.quavenor.collector.canonical.thirdparty

trait CloudWatchTagFiltersPath extends ThirdPartyPath {
  def tagFilters: Option[List[TagFilters]]
}
