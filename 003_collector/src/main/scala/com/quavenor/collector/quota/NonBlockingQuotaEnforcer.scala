/*
 * Accumulates reported byte counts in an atomic counter. It sends the total through the sender on
 * a fixed-delay schedule, on flush, and once more at shutdown before the schedule is cancelled.
 * Draining with getAndSet means bytes added during a send land in the next report.
 */
package com.quavenor.collector.quota

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.TimeUnit

import com.netflix.config.scala.DynamicBooleanProperty
import com.quavenor.interchange.collector.quota.ResourceType.ResourceType
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants._

class NonBlockingQuotaEnforcer(
  resourceType: ResourceType,
  sender: QuotaMessageSender,
  reportFrequency: Long = 10.minutesAsMs,
  ignoreFailures: Boolean = false,
  quotaDebugMessageEnabled: () => Boolean = () => false) extends QuotaEnforcer with Logging {

  private val revertNegativeQuotaCapacity = new DynamicBooleanProperty("quota.manager.revert.negative.capacity", false)
  private val byteUsage = new AtomicLong(0)
  private val reportFuture = QuotaEnforcer.executor.scheduleWithFixedDelay(new Runnable {
    override def run(): Unit = reportUsage
  }, reportFrequency, reportFrequency, TimeUnit.MILLISECONDS)

  /**
   * A positive total is always reported. A negative total is reported only when the dynamic
   * property is on. For example, with it off, a total of -50 stays in the counter until later
   * additions make it positive.
   */
  def reportUsage: AnyVal = if (byteUsage.get > 0 || revertNegativeQuotaCapacity.get && byteUsage.get() < 0) {
    if (quotaDebugMessageEnabled()) info(s"The value of byte usage before getAndSet is: $byteUsage")
    val usage = byteUsage.getAndSet(0)
    try {
      if (quotaDebugMessageEnabled()) info(s"The value of byte usage after getAndSet is: $usage")
      sender.reportQuotaUsage(QuotaEnforcer.newRequestId(), usage, resourceType)
    } catch {
      case e: Exception =>
        if (quotaDebugMessageEnabled()) debug(s"The value of byte usage when fail to report quota usage: $usage")
        error(e, "Error attempting to report quota usage")
        // Adds the drained amount back on failure so the next cycle retries it; with
        // ignoreFailures set, that amount is dropped.
        if (!ignoreFailures) byteUsage.addAndGet(usage)
    }
  }

  def reportQuotaUsage(bytes: Long): Unit = byteUsage.addAndGet(bytes)

  override def flush: Unit = reportUsage

  override def shutdown: Unit = {
    flush
    // Flushing first sends the final total; cancel(false) lets a report already running finish.
    reportFuture.cancel(false)
  }
}
