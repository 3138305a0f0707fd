/*
 * Periodically compares a resource's usage percentage with an optional target and tells every
 * registered consumer to raise, lower or reset its consumption. Implementations supply the name,
 * the consumers and both readings. Mixing the trait in starts one daemon thread that first runs
 * after a minute, then every minute.
 */
package com.quavenor.collector.monitoring

import java.util.concurrent.TimeUnit

import com.quavenor.collector.monitoring.ResourceMonitor._
import com.quavenor.util.concurrent.{NamedThreadFactory, ScheduledThreadPoolVariableRateExecutor}
import com.quavenor.util.log.Logging

trait ResourceMonitor extends Logging {
  def resourceName: String
  def consumers: List[ResourceUser]

  protected def currentResourceUsage: Int // Percent
  protected def targetResourceUsage: Option[Int] // Percent

  private val executor = new ScheduledThreadPoolVariableRateExecutor(
    corePoolSize = 1,
    threadFactory = new NamedThreadFactory(s"$resourceName-ResourceMonitor", daemonize = true)
  )

  executor.scheduleWithVariableDelay(1, 1, TimeUnit.MINUTES) {
    val current = currentResourceUsage
    info(s"With current users: $consumers, current usage is $current")

    // With no target, every consumer is reset rather than adjusted.
    targetResourceUsage.fold(consumers.foreach(_.resetConsumption())) {
      target =>
        // A gap under Tolerance counts as close: with target 70, a reading of 75 changes nothing,
        // while 55 (15 below) makes every consumer increase.
        if (math.abs(current - target) < Tolerance) {
          info(s"Resource consumption $current% is close to $target%")
        } else if (current < target) {
          info(s"Resource consumption $current% is lower than $target%")
          consumers.foreach(_.increaseConsumption())
        } else {
          info(s"Resource consumption $current% is higher than $target%")
          consumers.foreach(_.lowerConsumption())
        }
    }
  }
}

object ResourceMonitor {
  // Do nothing when within these percentage points of target resource usage.
  val Tolerance = 10
}

trait ResourceUser {
  def resetConsumption()
  def lowerConsumption()
  def increaseConsumption()
}
