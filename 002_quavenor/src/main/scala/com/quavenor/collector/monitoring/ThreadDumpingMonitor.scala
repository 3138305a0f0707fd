/*
 * Logs a full thread dump on a daemon background thread at a configured millisecond interval,
 * either on every tick when the ThreadDumpingEnabled property is set or only until a deadline
 * given to enableUntil.
 */
package com.quavenor.collector.monitoring

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.TimeUnit

import com.quavenor.collector.CollectorProperties
import com.quavenor.util.concurrent.{NamedThreadFactory, ScheduledThreadPoolVariableRateExecutor}
import com.quavenor.util.time.TimeSource
import com.quavenor.util.log.ThreadDumper

class ThreadDumpingMonitor extends TimeSource {

  private val defaultDumpingFrequencyMs = CollectorProperties.ThreadDumpingFrequencyMillis.get
  private val defaultDumpingEnabled = CollectorProperties.ThreadDumpingEnabled.get

  private val dumpingFrequency = new AtomicLong(defaultDumpingFrequencyMs)
  /**
   * The deadline is checked against the current time on each tick; 0 leaves dumping off unless the
   * property enables it.
   */
  private val enabledUntil = new AtomicLong(0)
  private val executor = new ScheduledThreadPoolVariableRateExecutor(
    corePoolSize = 1,
    threadFactory = new NamedThreadFactory("ThreadDumpingMonitor", daemonize = true)
  )

  executor.scheduleWithVariableDelay(dumpingFrequency.get(), dumpingFrequency.get(),
    TimeUnit.MILLISECONDS) {
    // Either condition alone triggers a dump, so the property keeps dumping on whatever
    // enabledUntil holds.
    if (nowIsEarlierThan(enabledUntil.get()) || defaultDumpingEnabled) {
      ThreadDumper.logThreadDump()
    }
  }

  def setDumpingFrequency(howOften: Long) {
    dumpingFrequency.set(howOften)
  }

  def enableUntil(time: Long) {
    enabledUntil.set(time)
  }

}
