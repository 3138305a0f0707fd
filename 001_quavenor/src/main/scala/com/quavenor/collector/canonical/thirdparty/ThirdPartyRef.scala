/*
 * Wraps a list of locators, defaulting to empty, with a content-type lookup and a copy that runs
 * each locator's own deepCopy.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.thirdparty.CollectionServiceType._

case class ThirdPartyRef( resources: List[ThirdPartyLocator] = List.empty ) {
  def this() = this(List.empty)
  /**
   * Uses the first locator's service type; an empty list gives None.
   */
  def contentType: Option[CollectionServiceType] = resources.map(_.serviceType).headOption
  /**
   * Maps deepCopy over each locator, keeping the list order.
   */
  def deepCopy: ThirdPartyRef = {
    this.copy(resources = resources.map(_.deepCopy))
  }
}
