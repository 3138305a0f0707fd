/*
 * Tunes a directory blade scanner's scan interval in response to resource-usage signals. The last
 * chosen interval is kept in an atomic reference, starting from initialScanInterval, and each new
 * value goes to overrideScanInterval; a reset passes None instead.
 */
package com.quavenor.collector.blade.wildcard

import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.monitoring.ResourceUser
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.time.TimeConstants._

trait BladeScannerResourceManager extends DirectoryBladeScanner with ResourceUser {

  private val currentConsumption = new AtomicReference[Option[Long]](None)
  /**
   * Lowering consumption lengthens the interval by 2 s, capped at ten times the initial value.
   * With 5000 ms initial, it goes 7000, 9000, and stops at 50000.
   */
  private def shrinkFunction(currentValue: Long) = math.min(currentValue + 2.secondsAsMs, 10*initialScanInterval)
  /**
   * Raising consumption shortens it by 2 s, never below initialScanInterval.
   */
  private def growthFunction(currentValue: Long) = math.max(initialScanInterval, currentValue - 2.secondsAsMs)
  private def withDefault(currentValue: Option[Long]) = currentValue.getOrElse(initialScanInterval)

  override def resetConsumption(): Unit = {
      overrideScanInterval(None)
  }

  override def lowerConsumption(): Unit = {
    val current = currentConsumption.get()
    currentConsumption.set(Some(shrinkFunction(withDefault(current))))

    info(s"Decreasing consumption for blade scanner to $currentConsumption for source ${new SourceId(bladeId)}")
    overrideScanInterval(currentConsumption.get())
  }

  override def increaseConsumption(): Unit = {
    val current = currentConsumption.get()
    currentConsumption.set(Some(growthFunction(withDefault(current))))

    info(s"Increasing consumption for blade scanner to $currentConsumption for source ${new SourceId(bladeId)}")
    overrideScanInterval(currentConsumption.get())
  }
}
