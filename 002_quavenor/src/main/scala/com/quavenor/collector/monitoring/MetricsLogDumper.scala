/*
 * Periodically writes a report from the subclass-supplied reporter to the info log on a scheduled
 * executor. start schedules dumps with no initial delay, but only if none is already scheduled;
 * stop cancels the schedule, stops the reporter and clears the handle.
 */
package com.quavenor.collector.monitoring

import java.util.concurrent.{Future, ScheduledExecutorService, TimeUnit}

import com.quavenor.util.log.Logging

object CollectorUsageLogger extends Logging {
  def log(msg: String) = {
    info(msg)
  }
}

abstract class MetricsLogDumper(executor: ScheduledExecutorService, delay: Long, unit: TimeUnit) extends Logging {
  protected def log(s: String) = CollectorUsageLogger.log(s)

  val reporter: MetricsReporter

  var future: Option[Future[_]] = None

  def dumpLogs {
    // Catching here keeps the schedule alive, since an exception escaping run would suppress every
    // later execution.
    try {
      log(reporter.process)
    } catch {
      case e: Exception => {
        error(e, "Exception thrown while executing monitoring metrics")
      }
    }
  }

  def start {
    if (future.isEmpty) {
      future = Option(executor.scheduleWithFixedDelay(new Runnable() {
        override def run() {
          dumpLogs
        }
      }, 0, delay, unit))
    }
  }

  def stop {
    // Passing false lets a dump already in progress finish instead of being interrupted.
    future.foreach(_.cancel(false))
    reporter.stop
    future = None
  }
}

class CollectorMetricsLogDumper(executor: ScheduledExecutorService, delay: Long, unit: TimeUnit) extends MetricsLogDumper(executor, delay, unit) {
  override val reporter: MetricsReporter = new CompositeMetricsReporter(List(
    new SigarCollectorMetricsReporter,
    new ProcessMemoryReporter
  ))
}
