package com.quavenor.util.time

/** Durations in milliseconds, written as `5.secondsAsMs` or `5 secondsAsMs`. */
object TimeConstants {

  implicit class TimeIntWrapper(val n: Int) extends AnyVal {
    def milliseconds: Long = n.toLong
    def secondsAsMs: Long = n * 1000L
    def minutesAsMs: Long = n * 60L * 1000L
    def hoursAsMs: Long = n * 60L * 60L * 1000L
    def daysAsMs: Long = n * 24L * 60L * 60L * 1000L
  }
}
