/*
 * Exception for a failed upgrade that announces its message on standard output and through Logging
 * whenever it is built.
 */
package com.quavenor.collector.upgrade

import com.quavenor.util.log.Logging

class UpgradeFailException(msg: String, innerException: Throwable) extends Exception(msg, innerException) with Logging {
  println("UpgradeFailException - " + msg)
  info("UpgradeFailException - " + msg)

  /**
   * Both auxiliary constructors delegate here, so they print and log too.
   */
  def this(msg: String) = this(msg, null)

  def this(exception: Throwable) = this(exception.getMessage, exception)
}
