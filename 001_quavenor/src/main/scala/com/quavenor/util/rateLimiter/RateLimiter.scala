package com.quavenor.util.rateLimiter

import com.quavenor.util.time.TimeSource

/** Counts actions and tells whether they stay within an allowed rate. */
trait RateLimiter {
  def recordAction(): Unit

  def isActionAllowed: Boolean

  /** Actions counted in the current period. */
  def actionCount: Int
}

/**
 * Allows maxActions per fixed period of periodMs, the first period (starting at creation) allowing
 * initialMaxActions instead. A new period starts once the current one has run out, and the count
 * starts again from zero. The actions are allowed while the count does not exceed the allowance.
 */
class FixedRateLimiter(maxActions: Int, periodMs: Long, initialMaxActions: Int) extends RateLimiter with TimeSource {
  private var periodStart = now()
  private var firstPeriod = true
  private var count = 0

  private def roll(): Unit = if (now() - periodStart >= periodMs) {
    periodStart = now()
    firstPeriod = false
    count = 0
  }

  override def recordAction(): Unit = synchronized {
    roll()
    count += 1
  }

  override def isActionAllowed: Boolean = synchronized {
    roll()
    count <= (if (firstPeriod) initialMaxActions else maxActions)
  }

  override def actionCount: Int = synchronized {
    roll()
    count
  }
}
