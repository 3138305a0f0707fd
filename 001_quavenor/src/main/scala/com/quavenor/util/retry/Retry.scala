package com.quavenor.util.retry

import java.util.concurrent.ThreadLocalRandom

import com.quavenor.util.log.Logging

import scala.reflect.ClassTag
import scala.util.control.NonFatal

/**
 * Runs a block again when it throws. The first wait is the given one; each later wait is the back-off
 * strategy applied to the wait before it (e.g. `_ * 2`: 1000, 2000, 4000 ms). When the attempts run out,
 * or the exception is not one to retry, the exception is thrown on to the caller. Fatal errors and
 * interrupts are never retried.
 */
object Retry extends Logging {

  /**
   * Up to maxAttempts runs. The block gets the number of attempts left after the current one.
   * printException logs each failed attempt with its stack trace; escalateOnFailure logs the final
   * failure as an error before it is thrown on.
   */
  def ifExceptionThrown[T](maxAttempts: Int,
                           waitTimeMs: Long,
                           backoffStrategy: Long => Long = identity,
                           printException: Boolean = false,
                           escalateOnFailure: Boolean = false)(f: Int => T): T =
    attempt[T](_ < maxAttempts - 1, waitTimeMs, _ => true, backoffStrategy, printException, escalateOnFailure) {
      i => f(maxAttempts - 1 - i)
    }

  /** As ifExceptionThrown, but only exceptions of type E are retried. */
  def ifSpecifiedExceptionThrown[E <: Throwable, T](maxAttempts: Int, waitTimeMs: Long)(f: Int => T)(implicit tag: ClassTag[E]): T =
    ifPredicateAcceptsThrownException[T](maxAttempts, waitTimeMs, tag.runtimeClass.isInstance(_))(f)

  /** As ifExceptionThrown, but only exceptions the predicate accepts are retried. */
  def ifPredicateAcceptsThrownException[T](maxAttempts: Int, waitTimeMs: Long, predicate: Throwable => Boolean)(f: Int => T): T =
    attempt[T](_ < maxAttempts - 1, waitTimeMs, predicate, identity, printException = false, escalateOnFailure = false) {
      i => f(maxAttempts - 1 - i)
    }

  /**
   * Retries while shouldRetry accepts the number of retries made so far and isRetryable accepts the
   * exception. The block gets the number of retries made so far.
   */
  def whileExceptionsAreThrown[T](shouldRetry: Int => Boolean,
                                  initialWaitMs: Long,
                                  isRetryable: Throwable => Boolean,
                                  backoffStrategy: Long => Long,
                                  printException: Boolean)(f: Int => T): T =
    attempt[T](shouldRetry, initialWaitMs, isRetryable, backoffStrategy, printException, escalateOnFailure = false)(f)

  /**
   * Checks condition up to maxRetries + 1 times; after each failed check it calls onFailure and waits
   * before checking again. The waits start at jitter(0) and each is jitter of the one before. Returns
   * whether the condition was met in the end.
   */
  def retryIfConditionFailed(maxRetries: Int,
                             message: String,
                             condition: => Boolean,
                             jitter: Long => Long,
                             onFailure: () => Unit): Boolean = {
    var retries = 0
    var waitMs = 0L
    var met = condition
    while (!met && retries < maxRetries) {
      retries += 1
      waitMs = jitter(waitMs)
      warn(s"Condition not met, $message: retry $retries of $maxRetries in $waitMs ms")
      onFailure()
      if (waitMs > 0) Thread.sleep(waitMs)
      met = condition
    }
    if (!met) warn(s"Condition still not met after $maxRetries retries, $message")
    met
  }

  /** A back-off strategy that adds a random 0 to maxJitterMs to each wait. */
  def jitter(maxJitterMs: Long): Long => Long = jitter(maxJitterMs, _)

  def jitter(maxJitterMs: Long, waitMs: Long): Long = waitMs + ThreadLocalRandom.current().nextLong(maxJitterMs + 1)

  /**
   * A back-off strategy that doubles each wait, adds a random 0 to jitterPercent percent of it, and
   * never goes above maxWaitMs.
   */
  def exponentialBackOffWithJitter(jitterPercent: Int, maxWaitMs: Long)(waitMs: Long): Long = {
    val doubled = math.min(maxWaitMs, waitMs * 2)
    math.min(maxWaitMs, jitter(doubled * jitterPercent / 100, doubled))
  }

  private def attempt[T](mayRetry: Int => Boolean,
                         firstWaitMs: Long,
                         retryable: Throwable => Boolean,
                         backoffStrategy: Long => Long,
                         printException: Boolean,
                         escalateOnFailure: Boolean)(f: Int => T): T = {
    var retries = 0
    var waitMs = firstWaitMs
    while (true) {
      try {
        return f(retries)
      } catch {
        case NonFatal(e) if retryable(e) && mayRetry(retries) =>
          if (printException) warn(e, s"Attempt ${retries + 1} failed, retrying in $waitMs ms")
          else warn(s"Attempt ${retries + 1} failed ($e), retrying in $waitMs ms")
          if (waitMs > 0) Thread.sleep(waitMs)
          waitMs = backoffStrategy(waitMs)
          retries += 1
        case NonFatal(e) if escalateOnFailure =>
          error(e, s"Giving up after ${retries + 1} attempt(s)")
          throw e
      }
    }
    throw new IllegalStateException("unreachable")
  }
}
