/*
 * Reads one input stream line by line and turns each line into a metric datapoint sent to the
 * pipeline. The byte offset in readPointer doubles as the saved position, so a restored position
 * sets where reading resumes. Each line goes to the optional parser: empty metrics are skipped,
 * and other failures are logged under a throttle and rethrown. Static content ends at the first
 * EOF, while dynamic content keeps waiting while the input runs.
 */
package com.quavenor.collector.input

import java.io._

import com.quavenor.interchange.collector.{MetricEmptyException, MetricFormatException, MetricFormatParser}
import com.quavenor.receiver.metrics.MetricDatapoint
import com.quavenor.util.Throttler

abstract class SingleStreamMetricsInput(singleInputStream: => InputStream,
                                         logIfEnabled: Boolean = true)
  extends MetricDatapointInput with SafeStreamReader {

  /**
   * With the default None, toMetricDatapoint yields None for every line, so nothing reaches the
   * pipeline unless a subclass supplies a parser.
   */
  val metricFormatParser: Option[MetricFormatParser] = None

  override var readPointer: Long = 0
  // Starts the saved position as "0", matching the initial readPointer.
  _savedPosition = readPointer.toString
  private var lineNumber: Long = 0

  override def shouldUseLargeLine = false

  override def getPositionToSave: String = readPointer.toString

  /**
   * Falls back to "0" when _savedPosition is null.
   */
  override def savedPosition: String = Option(_savedPosition).getOrElse("0")

  /**
   * pos must parse as a Long, e.g. "1024" sets readPointer to 1024; a non-numeric value throws
   * before _savedPosition changes.
   */
  override def restoreLastStoredPosition(pos: String) {
    readPointer = pos.toLong
    _savedPosition = pos
  }

  override def inputRunning: Boolean = running

  def perBladeLogThrottler: Throttler

  def toMetricDatapoint(input: String): Option[MetricDatapoint] = {
    try {
      metricFormatParser.map(_.parse(input))
    } catch {
      // Empty metrics are dropped silently rather than counted as format errors.
      case e: MetricEmptyException => None
      case e: Exception => perBladeLogThrottler throttle {
        warn(e, s"Failed to parse metric format at line ${lineNumber}")
        debug(s"Failed to parse metric format for line: ${input}")
      }
        throw new MetricFormatException(s"Invalid metric format at line ${lineNumber}. The reason is: ${e.getMessage}")
    }
  }

  // Will throw exception to base class.
  override def processReadResult(line: String) {
    try {
      lineNumber += 1
      val metricBuffer = toMetricDatapoint(line)
      metricBuffer.foreach(pipeline << _)
    } catch {
      // Rethrown unchanged because toMetricDatapoint has already logged it.
      case mfe: MetricFormatException => throw mfe
      case e: Exception => perBladeLogThrottler throttle {
        warn(e, s"Failed to process read result or send metric datapoints to pipeline at line ${lineNumber}")
        debug(s"Failed to process read result or send metric datapoints to pipeline for line: ${line}")
      }
        throw e
    }
  }

  override protected def ensureInputStream() {
    if (inputStream == null)
      throw new IllegalStateException("Input stream cannot be null")
  }

  override def inputSyncExecuteIfNotStopped(op: => Unit) {
    syncExecuteIfNotStopped(op)
  }

  def dynamicContent: Boolean

  // For static content, we choose to end the reading at first hit of EOF. For dynamic content, we keep reading
  // in hope for more to come.
  override def EofCheckHelper: () => Boolean = () => {
    // Static content stops at the first EOF; dynamic content stops only once running is false.
    !dynamicContent || !running
  }

  override def logError(e: Exception, message: String) {
    perBladeLogThrottler throttle {
      error(e, "[Throttled] %s, input %s, blade %016X".format(message, inputId, blade.id))
    }
  }

  protected def logInputInfo(logIfEnabled: Boolean) {
    if (logIfEnabled) {
      info("Done reading input %s with bytes %s for blade %016X".format(inputId, readPointer, blade.id))
    } else {
      debug("Done reading input %s with bytes %s for blade %016X".format(inputId, readPointer, blade.id))
    }
  }

  override def safeRun {
    if (running && inputStream == null) {
      val moreToRead = safeReadStreamAndProcess(singleInputStream, throwExceptionsOnRun = true)
      // completed is set only when safeReadStreamAndProcess reports nothing more to read.
      completed = !moreToRead
      logInputInfo(logIfEnabled)
    }
  }

}
