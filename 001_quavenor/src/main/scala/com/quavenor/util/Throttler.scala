package com.quavenor.util

import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs a block at most once per period: the first call runs it, later calls skip it until the
 * period since the last run has passed. Safe to share between threads (one caller wins a slot).
 */
class Throttler(period: Duration) {
  private val periodMs = period.toMillis
  private val nextAllowed = new AtomicLong(Long.MinValue)

  def throttle(block: => Unit): Unit = {
    val now = System.currentTimeMillis()
    val next = nextAllowed.get()
    if (now >= next && nextAllowed.compareAndSet(next, now + periodMs)) {
      block
    }
  }
}
