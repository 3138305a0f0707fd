package com.quavenor.collector.input

/**
 * Reads the log line and time of a message, and puts a changed line back into one.
 */
trait LogConvertible[T] {
  def getLogLine(t: T): String

  def withLogLine(origin: T, logLine: String): T

  def getTimestamp(t: T): Long
}
