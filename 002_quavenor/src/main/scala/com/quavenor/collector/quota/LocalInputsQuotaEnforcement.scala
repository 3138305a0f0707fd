/*
 * Wraps the locally assigned enforcer with the caller's blocking flag, ignoring isMetrics; with no
 * enforcer set, it returns None.
 */
package com.quavenor.collector.quota

trait LocalInputsQuotaEnforcement extends InputsQuotaEnforcement {
  var enforcer: Option[BlockingQuotaEnforcer] = None

  override def quotaEnforcer(blocking: Boolean, isMetrics: Boolean): Option[WrappedBlockingQuotaEnforcer] = {
    enforcer.map(e => new WrappedBlockingQuotaEnforcer(e, blocking))
  }
}
