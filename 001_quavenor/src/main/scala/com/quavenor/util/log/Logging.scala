/*
 * Each helper checks the level before logging, and messages are passed by name, so a message
 * string is only built when its level is enabled.
 */
package com.quavenor.util.log

import org.apache.logging.log4j.{LogManager, Logger}

/**
 * Mix-in that gives a class a log4j2 logger named after it, with the message first or a Throwable first.
 */
trait Logging {
  @transient lazy val logger: Logger = LogManager.getLogger(getClass.getName.stripSuffix("$"))

  def trace(msg: => String): Unit = if (logger.isTraceEnabled) logger.trace(msg)
  def trace(t: Throwable, msg: => String): Unit = if (logger.isTraceEnabled) logger.trace(msg, t)
  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg)
  def debug(t: Throwable, msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg, t)
  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msg)
  def info(t: Throwable, msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msg, t)
  def warn(msg: => String): Unit = if (logger.isWarnEnabled) logger.warn(msg)
  def warn(t: Throwable, msg: => String): Unit = if (logger.isWarnEnabled) logger.warn(msg, t)
  /**
   * String.valueOf turns a null exception message into the text "null".
   */
  def warn(t: Throwable): Unit = warn(t, String.valueOf(t.getMessage))
  def error(msg: => String): Unit = if (logger.isErrorEnabled) logger.error(msg)
  def error(t: Throwable, msg: => String): Unit = if (logger.isErrorEnabled) logger.error(msg, t)
}
