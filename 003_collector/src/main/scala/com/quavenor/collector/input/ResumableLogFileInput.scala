package com.quavenor.collector.input

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A log file input that may be suspended and resumed.
 */
trait ResumableLogFileInput extends LogFileInput with ResumableInput[String] {
  private val _suspended = new AtomicBoolean(false)

  /**
   * Current reading position and fingerprint of the file.
   */
  var readPointer: Long
  var fingerPrint: String
  var fpBytesUsed: Int

  var initialSuspendAttemptTime = 0L

  def name_= (newName: String): Unit

  /**
   * Resumes the input if it was suspended, then starts it.
   */
  override def start {
    // Only logs a resume when the input was suspended; start runs either way.
    if (_suspended.compareAndSet(true, false)) {
      debug(s"Resume input ${name}")
    }
    super.start
  }

  /**
   * Marks the input as suspended, then stops it.
   */
  override def stop {
    // Stop flags the input as suspended without logging.
    _suspended.set(true)
    super.stop
  }

  /**
   * Marks the input as suspended.
   */
  override def suspend(): Unit = {
    // Only sets the flag; it does not stop the input.
    if (_suspended.compareAndSet(false, true)) {
      debug(s"Suspend input ${name}")
    }
  }

  /**
   * Returns true if suspended.
   */
  override def suspended: Boolean = _suspended.get()

}
