/*
 * Adapts a BlockingQuotaEnforcer to QuotaEnforcer, passing a fixed blocking flag on every report.
 */
package com.quavenor.collector.quota

class WrappedBlockingQuotaEnforcer(quotaEnforcer: BlockingQuotaEnforcer, blocking: Boolean) extends QuotaEnforcer {
  def reportQuotaUsage(bytes: Long) {
    quotaEnforcer.reportQuotaUsage(bytes, blocking)
  }
}
