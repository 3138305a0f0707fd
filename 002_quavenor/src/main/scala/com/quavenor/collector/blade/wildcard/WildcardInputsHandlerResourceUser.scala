package com.quavenor.collector.blade.wildcard

import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.monitoring.ResourceUser
import com.quavenor.interchange.types.SourceId

/**
 * Extends the wildcard blade with the ability to signal to increase or lower
 * it's resource consumption by changing the number of active threads that
 * tail the files
 *
 */
trait WildcardInputsHandlerResourceUser extends WildcardInputsHandler with ResourceUser {
  /**
   * Stays None until the first adjustment, which starts from blade.maxThreads.
   */
  private val currentConsumption = new AtomicReference[Option[Int]](None)

  /**
   * currentConsumption is not cleared, so the next adjustment continues from the last value.
   */
  def resetConsumption() {
    blade.overrideMaxThreads(None)
  }

  /**
   * Never goes below 1, so maxThreads 4 shrinks 3, 2, 1, 1.
   */
  private def shrinkFunction(currentValue: Int): Int = math.max(currentValue - 1, 1)

  /**
   * Capped at realMaxThreads.
   */
  private def growthFunction(currentValue: Int): Int = math.min(realMaxThreads, currentValue + 1)

  private def withDefault(currentValue: Option[Int]): Int = currentValue.getOrElse(blade.maxThreads)

  def lowerConsumption() {
    currentConsumption.set(Some(shrinkFunction(withDefault(currentConsumption.get()))))
    info(s"Decreasing consumption of input threads to $currentConsumption for source ${new SourceId(blade.id)}")
    blade.overrideMaxThreads(currentConsumption.get)
  }

  def increaseConsumption() {
    currentConsumption.set(Some(growthFunction(withDefault(currentConsumption.get()))))
    info(s"Increasing consumption of input threads to $currentConsumption for source ${new SourceId(blade.id)}")
    blade.overrideMaxThreads(currentConsumption.get)
  }

}
