/*
 * Defines a contract for reporting quota byte usage, plus a shared companion holding a
 * process-wide enforcement mode guarded by the object's monitor, a request-id counter, and a
 * single-thread scheduled executor.
 */
package com.quavenor.collector.quota

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.ThreadFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import com.quavenor.interchange.collector.quota.QuotaEnforcementMode._
import com.quavenor.util.log.Logging

/**
 * Implementations must supply reportQuotaUsage; flush and shutdown default to doing nothing.
 */
trait QuotaEnforcer {
  def reportQuotaUsage(bytes: Long): Unit
  def flush: Unit = {}
  def shutdown: Unit = {}
}

object QuotaEnforcer extends Logging {

  /**
   * Starts at zero, so the first id handed out is 1.
   */
  private val HighestRequestId = new AtomicLong(0)

  /**
   * Returns a new, increasing request id.
   */
  def newRequestId() = HighestRequestId.incrementAndGet()

  private var _enforcementMode: Value = Enabled
  def enforcementMode = synchronized {
    _enforcementMode
  }
  /**
   * Logs only on an actual change, but assigns on every call.
   */
  def enforcementMode_=(newStatus: QuotaEnforcerStatus): Unit = synchronized {
    if (_enforcementMode != newStatus) {
      info("Global Quota Enforcer has new status: " + newStatus)
    }
    _enforcementMode = newStatus
  }

  /**
   * Any mode other than Disabled counts as enabled.
   */
  def isQuotaEnforcerEnabled: Boolean = synchronized {
    _enforcementMode != Disabled
  }

  // Single daemon thread, so pending quota tasks never keep the JVM alive.
  val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    override def newThread(r: Runnable): Thread = {
      val th: Thread = new Thread(r, "QuotaEnforcer")
      th.setDaemon(true)
      th
    }
  })
}
