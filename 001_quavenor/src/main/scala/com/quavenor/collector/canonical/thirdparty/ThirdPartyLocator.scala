/*
 * Ties a service type to a path and an authentication, and derives from the service type whether
 * headers are ingested, a watchpoint exists or OAuth is used. When a locator is built without
 * them, the path and authentication default to NoPathExpression() and NoAuthentication().
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.thirdparty.CollectionServiceType._
import com.quavenor.collector.canonical.reflect.ReflectionHelper

case class ThirdPartyLocator
(serviceType: CollectionServiceType,
 path: ThirdPartyPath = NoPathExpression(),
 authentication: ThirdPartyAuth = NoAuthentication()
) {
  /**
   * All three predicates share one rule: true only for GoogleAppsAuditPushNotification and
   * O365AuditNotification, so changing one case list without the others splits their answers.
   */
  def shouldIngestHeaders: Boolean = serviceType match {
    case GoogleAppsAuditPushNotification | O365AuditNotification => true
    case _ => false
  }
  def hasWatchpoint: Boolean = serviceType match {
    case GoogleAppsAuditPushNotification | O365AuditNotification => true
    case _ => false
  }
  def useOAuth: Boolean = serviceType match {
    case GoogleAppsAuditPushNotification | O365AuditNotification => true
    case _ => false
  }
  /**
   * Builds a new locator with the same serviceType, taking path and authentication from
   * ReflectionHelper.copyObject.
   */
  def deepCopy: ThirdPartyLocator = {
    this.copy(
      path = ReflectionHelper.copyObject(path),
      authentication = ReflectionHelper.copyObject(authentication)
    )
  }
}
