/*
 * Exception that calls info with its message when constructed, and can wrap a cause whose message
 * it reuses.
 */
package com.quavenor.collector.upgrade

import com.quavenor.util.log.Logging

class UpgradingCurrentlyException(msg: String, innerException: Throwable)
  extends Exception(msg, innerException) with Logging {

  info("UpgradingCurrentlyException - " + msg)

  def this(msg: String) {this(msg, null)}

  def this(exception: Throwable) {this(exception.getMessage, exception)}
}
