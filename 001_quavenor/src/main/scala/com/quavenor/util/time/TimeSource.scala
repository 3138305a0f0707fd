package com.quavenor.util.time

/** The wall clock, in epoch milliseconds, for classes that mix it in. */
trait TimeSource {

  def now(): Long = System.currentTimeMillis()

  /** `now - ms`: the time `ms` ago, or the time elapsed since the epoch time `ms`. */
  def ago(ms: Long): Long = now() - ms

  def fromNow(ms: Long): Long = now() + ms

  def nowIsEarlierThan(time: Long): Boolean = now() < time

  def nowIsLaterThan(time: Long): Boolean = now() > time

  /** Thread.sleep: an interrupt ends it with InterruptedException. */
  def sleep(ms: Long): Unit = Thread.sleep(ms)
}
