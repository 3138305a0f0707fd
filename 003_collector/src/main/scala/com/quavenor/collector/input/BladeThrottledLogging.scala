package com.quavenor.collector.input

import java.time.Duration

import com.quavenor.util.Throttler

import scala.collection.concurrent.TrieMap

/**
 * Error logging for inputs that may fail on every line: one message per minute per blade.
 */
trait BladeThrottledLogging[T] extends Input[T] {

  def perBladeLogThrottler: Throttler = BladeThrottledLogging.throttler(blade.id)

  def logError(e: Exception, message: String): Unit = perBladeLogThrottler throttle {
    error(e, "[Throttled] %s, input %s, blade %016X".format(message, inputId, blade.id))
  }
}

object BladeThrottledLogging {
  private val throttlers = TrieMap[Long, Throttler]()

  def throttler(bladeId: Long): Throttler = throttlers.getOrElseUpdate(bladeId, new Throttler(Duration.ofMinutes(1)))
}
