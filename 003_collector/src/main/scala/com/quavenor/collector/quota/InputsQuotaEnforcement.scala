/*
 * Supplies a quota-enforcer hook whose default yields no enforcer for any arguments.
 */
package com.quavenor.collector.quota

trait InputsQuotaEnforcement {
  def quotaEnforcer(blocking: Boolean, isMetrics: Boolean = false): Option[QuotaEnforcer] = None
}
