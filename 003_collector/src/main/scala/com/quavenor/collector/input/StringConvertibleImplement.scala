package com.quavenor.collector.input

/**
 * A plain string is its own log line; it is stamped with the time it is converted.
 */
trait StringConvertibleImplement extends LogConvertible[String] {
  def getLogLine(s: String): String = s

  def withLogLine(origin: String, logLine: String): String = logLine

  def getTimestamp(s: String): Long = System.currentTimeMillis()
}
