/*
 * Fans each usage report, flush and shutdown out to every wrapped enforcer, in sequence order.
 */
package com.quavenor.collector.quota

class MultiProxyQuotaEnforcer(proxies: Seq[QuotaEnforcer]) extends QuotaEnforcer {
  def reportQuotaUsage(bytes: Long): Unit = proxies.foreach(_.reportQuotaUsage(bytes))

  override def flush: Unit = proxies.foreach(_.flush)

  override def shutdown: Unit = proxies.foreach(_.shutdown)
}
