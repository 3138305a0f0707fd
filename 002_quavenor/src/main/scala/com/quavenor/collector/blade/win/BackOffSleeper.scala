/*
 * Retries a task with a growing pause between failures. runWithBackOffOnException keeps calling
 * the task until it returns normally or shouldRun gives false. Each Exception goes to
 * sleepBackOff, which takes a delay from nextSleepBackOffTime, logs it and sleeps. The delay
 * depends on instance fields holding the previous back-off's time and length and a
 * consecutive-attempt count, so all calls on one instance share that history.
 */
package com.quavenor.collector.blade.win

import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants._

import scala.math.{max, min}

trait BackOffSleeper extends DynamicProperties with Logging {
  private val maxBackOffTimeInMillis = dynamicLongProperty("collector.backoff.max.timeInMillis", 60.secondsAsMs).get
  private val minBackOffTimeInMillis = dynamicLongProperty("collector.backoff.min.timeInMillis", 5.secondsAsMs).get
  private val resetIfNoErrorInMillis = dynamicLongProperty("collector.backoff.reset.timePeriodInMillis", 10.minutesAsMs).get

  /**
   * Starting one full reset window in the past makes the first call take the reset branch and
   * return the minimum delay.
   */
  private var lastTimeStamp = System.currentTimeMillis() - resetIfNoErrorInMillis
  private var lastBackOffTimeInMillis = 0L
  private var attemptCount = 0L

  def runWithBackOffOnException(description: String, runMethod: () => Unit, shouldRun: () => Boolean): Unit = {
    var done = false
    while (!done && shouldRun()) {
      try {
        runMethod()
        done = true
      } catch {
        case exInt: InterruptedException =>
          // Capture the interrupt and restore the thread's interrupt status.
          Thread.currentThread().interrupt()
        case ex: Exception =>
          sleepBackOff(s"$description failed.  ", ex)
      }
    }
  }

  def nextSleepBackOffTime: Long = {
    val currentTimestamp = System.currentTimeMillis()
    val backOffTimeInMillis = {
      if (currentTimestamp - lastTimeStamp < resetIfNoErrorInMillis) {
        // Each failure within the reset window adds 5 s to the previous delay, clamped between min
        // and max; with the defaults the delays run 5, 10, 15 s and so on up to 60 s, then stay
        // there.
        min(maxBackOffTimeInMillis, max(minBackOffTimeInMillis, lastBackOffTimeInMillis + 5.secondsAsMs))
      }
      else {
        // lastest error occurs long time ago. reset attempt count, use min back off time
        attemptCount = 0
        minBackOffTimeInMillis
      }
    }
    lastTimeStamp = currentTimestamp
    lastBackOffTimeInMillis = backOffTimeInMillis
    attemptCount += 1
    backOffTimeInMillis
  }

  /**
   * A null ex logs a warning only; otherwise the log includes inner exception details. If the
   * sleep is interrupted, the interrupt flag is restored and the method returns early.
   */
  def sleepBackOff(msg: String = "", ex: Exception = null): Unit = {
    try {
      val backOffTimeInMillis = nextSleepBackOffTime
      // Integer division truncates, so a delay of 7500 ms is reported as 7.
      val logMessage = msg + s"Back off retry in ${backOffTimeInMillis / 1000} TimeConstants.second(s) ... " +
        s"consecutive attempt $attemptCount"
      if (ex == null) {
        warn(logMessage)
      } else {
        error(ex, ExceptionUtil.addInnerDetail(logMessage, ex))
      }
      Thread.sleep(backOffTimeInMillis)
    } catch {
      case exInt: InterruptedException =>
        Thread.currentThread().interrupt()
    }
  }
}
