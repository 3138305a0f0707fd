package com.quavenor.collector.quota

import java.util.concurrent.atomic.AtomicLong

import com.quavenor.util.log.Logging
import com.quavenor.util.sugar.ByteConstants.MegaByte
import com.quavenor.util.time.TimeSource

/**
 * Tracks how much capacity is left in the current batch and the timing of past batches.
 */
trait CapacityHandler extends TimeSource with Logging {

  protected def initialBatchSize: Long
  protected def newBatchSize(): Long

  protected[quota] def lastAdded = _lastAdded
  protected[quota] def currentWaitTime = _currentWaitTime
  protected[quota] def lastWaitTime = _lastWaitTime
  protected[quota] def timeSlept = _timeSlept
  def lastBatchSize = _lastBatchSize
  def currentBatchSize = _currentBatchSize
  def left = capacity

  private var _lastAdded: Long = now()
  private var _currentWaitTime: Long = 0L
  private var _lastWaitTime: Long = 0L
  private var _timeSlept: Long = 0L
  /**
   * This stays -1 until the first doneWithBatch.
   */
  private var _lastBatchSize: Long = -1
  private var _currentBatchSize: Long = initialBatchSize

  // TODO how should this interact with timeout (i.e. currentWaitTime)?
  private var capacity: Long = initialBatchSize

  private def addCapacity(toAdd: Long) {
    _lastAdded = now()
    // This replaces rather than adds, so capacity left over from the previous batch is discarded.
    capacity = toAdd
  }

  def reset() {
    capacity = _currentBatchSize
  }

  def doneWithBatch(waitTime: Long): Unit = {

    // Update all internal variables to track quota for next window.
    _lastWaitTime = _currentWaitTime
    // Each previous value is copied into its last* field before being overwritten, so reordering
    // these steps would lose it.
    _currentWaitTime = waitTime
    _lastBatchSize = _currentBatchSize
    // This is read once per batch, so a changed size applies only from the next batch.
    _currentBatchSize = newBatchSize()
    _timeSlept = 0

    // Add next batch of capacity.
    addCapacity(_currentBatchSize)
  }

  /**
   * Deducting exactly the remaining capacity is allowed and leaves zero. Anything more throws and
   * changes nothing.
   */
  def deduct(toDeduct: Long, sleepTime: Long) {
    // TODO how does this affect the capacity waiting logic (maxWaitTime)?
    if (capacity - toDeduct < 0) {
      throw new IllegalStateException(
        "Attempt to consume (" + toDeduct + " bytes) exceeds available " +
          "capacity (" + capacity + " bytes).")
    }
    capacity -= toDeduct
    _timeSlept += sleepTime
  }

}

/**
 * Capacity handler whose batch size only changes when set explicitly.
 */
class FixedCapacityHandler(val initialBatchSize: Long = CapacityHandler.DefaultInitialBatchSize) extends CapacityHandler {

  private val batchSize = new AtomicLong(initialBatchSize)

  def changeBatchSize(newBatchSize: Long) {
    // The current batch and reset() keep the old size until the next doneWithBatch.
    batchSize.set(newBatchSize)
  }

  override protected def newBatchSize() = batchSize.get()
}

object CapacityHandler {
  /**
   * This will be the initial batch size for all capacity handlers unless otherwise specified.
   */
  var DefaultInitialBatchSize: Long = MegaByte

  /**
   * Unless otherwise specified, metrics will default to batches of this size.
   */
  var MetricsInitialBatchSize = 1000
}
