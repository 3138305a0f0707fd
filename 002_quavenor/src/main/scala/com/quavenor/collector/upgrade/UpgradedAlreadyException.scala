/*
 * Exception for an upgrade already applied, logged through Logging when built but not printed.
 */
package com.quavenor.collector.upgrade

import com.quavenor.util.log.Logging

class UpgradedAlreadyException(msg: String, innerException: Throwable) extends Exception(msg, innerException) with Logging {
  info("UpgradedAlreadyException - " + msg)

  def this(msg: String) = this(msg, null)

  /**
   * Adopts the cause's message, so it shares whatever getMessage returns.
   */
  def this(exception: Throwable) = this(exception.getMessage, exception)
}
