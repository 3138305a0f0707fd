/*
 * Turns Graphite plaintext lines ("path value timestamp") into MetricDatapoint records, with
 * timestamp handling in the abstract base. GraphiteParser splits the line, reads the value, then
 * calls getTimestamp, which passes the token to convertUnixTimestamp or falls back to now(). Both
 * fallbacks warn through one shared ten-second Throttler.
 */
package com.quavenor.interchange.collector

import com.quavenor.receiver.metrics.MetricDatapoint
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import com.quavenor.util.Throttler
import java.time.Duration
import org.apache.commons.lang3.StringUtils

abstract class MetricFormatParser extends Logging with TimeSource {

  protected val logThrottler = new Throttler(Duration.ofSeconds(10))

  /**
   * This form is strict: a missing, malformed or negative timestamp throws MetricFormatException.
   */
  def parse(plainText: String): MetricDatapoint = parse(plainText, true)

  def parse(plainText: String, throwOnInvalidTimestamp: Boolean): MetricDatapoint

  private[collector] def convertUnixTimestamp(
    input: String,
    throwOnFormat: Boolean = false,
    throwOnNegative: Boolean = false): Long = {
    try {
      val parsedValue = input.toLong
      if (parsedValue < 0 && throwOnNegative) {
        throw new MetricFormatException(s"Error: Timestamp: $input is not a valid seconds/milliseconds epoch value")
      }

      // Checking if value is in seconds or milliseconds
      if (parsedValue < Integer.MAX_VALUE) {
        parsedValue * 1000
      } else {
        parsedValue
      }
    } catch {
      // Only parse failures land here; the MetricFormatException thrown for negatives propagates.
      case nfe: NumberFormatException =>
        if (throwOnFormat) {
          throw new MetricFormatException(s"Error: Timestamp: $input is not a valid seconds/milliseconds epoch value")
        }

        val currentTime = now()
        logThrottler.throttle(warn(s"Unable to parse timestamp (reason: ${nfe.getMessage()}), using current timestamp: $currentTime"))
        currentTime
    }
  }

  /**
   * Extracts a metric timestamp from a split graphite string.
   *
   * @throws MetricFormatException if throwException is set and the timestamp is missing
   *                                            or invalid.
   */
  protected def getTimestamp(
    stringList: Array[String],
    index: Int,
    plainText: String,
    throwException: Boolean): Long = {
    if (stringList.isDefinedAt(index)) {
      convertUnixTimestamp(
        stringList(index),
        throwException,
        throwException)
    } else if (throwException) {
      throw new MetricFormatException(s"Error: missing timestamp in $plainText")
    } else {
      val currentTime = now()
      logThrottler.throttle(warn(s"Missing timestamp, using current timestamp: $currentTime"))
      currentTime
    }
  }

}

class MetricFormatException(message: String) extends Exception(message)
class MetricEmptyException(message: String) extends Exception(message)

/**
 * Parses a metric data point in Graphite plaintext format:
 *
 * <metric path> <metric value> <metric timestamp>
 */
object GraphiteParser extends MetricFormatParser with TimeSource {
  val GraphiteNaN = "nan"

  override def parse(plainText: String, throwOnInvalidTimestamp: Boolean = true): MetricDatapoint = {
    debug(s"Parsing graphite plaintext: $plainText")
    // StringUtils.split drops empty tokens, so repeated spaces still yield three components. A
    // line with fewer than two tokens fails on the index access below.
    val components = StringUtils.split(plainText, ' ')

    val name = components(0)
    val value = if (components(1) == GraphiteNaN) {
      Double.NaN
    } else {
      components(1).toDouble
    }
    val timestamp = getTimestamp(components, 2, plainText, throwOnInvalidTimestamp)
    MetricDatapoint(timestamp, Some(value), "", name, Map.empty, Map.empty)
  }

}
