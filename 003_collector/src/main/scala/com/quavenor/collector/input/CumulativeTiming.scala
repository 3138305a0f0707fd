/*
 * Sums elapsed nanoseconds per tag across timed calls. getCumulativeTimeNs returns the total since
 * its last read and zeroes it; a tag never timed gives 0.
 */
package com.quavenor.collector.input

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

trait CumulativeTiming {
  private val timings = new ConcurrentHashMap[String, AtomicLong]()

  def timed[T](tag: String)(f: => T): T = {
    val t1 = System.nanoTime
    val result = f
    val t2 = System.nanoTime

    if (!timings.containsKey(tag)) {
      // putIfAbsent keeps a single counter when two threads add the same new tag at once.
      timings.putIfAbsent(tag, new AtomicLong(0L))
    }
    timings.get(tag).addAndGet(t2 - t1)

    result
  }

  def getCumulativeTimeNs(tag: String): Long = {
    val t = timings.get(tag)
    if (t != null) {
      // get time and reset to zero atomically.
      t.getAndSet(0L)
    } else {
      0L
    }
  }
}
