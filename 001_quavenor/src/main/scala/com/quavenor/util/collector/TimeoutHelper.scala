package com.quavenor.util.collector

import java.util.concurrent.{Callable, ExecutorService, Executors, TimeUnit}

import com.quavenor.util.concurrent.NamedThreadFactory
import com.quavenor.util.log.Logging

import scala.util.{Failure, Success, Try}

/**
 * Runs a blocking call on a worker thread and gives up waiting after a timeout (the worker is then
 * interrupted), for clients whose calls can hang.
 */
trait TimeoutHelper extends Logging {

  /** Failure(TimeoutException) when fn has not returned within timeoutMs; fn's own error otherwise. */
  def tryWithTimeout[T](timeoutMs: Long = TimeoutHelper.DefaultTimeoutMs)(fn: => T): Try[T] = {
    val future = TimeoutHelper.executor.submit(new Callable[T] { def call(): T = fn })
    Try(future.get(timeoutMs, TimeUnit.MILLISECONDS)).recoverWith {
      case e: java.util.concurrent.ExecutionException => future.cancel(true); Failure(e.getCause)
      case e => future.cancel(true); Failure(e)
    }
  }

  /** Makes up to `attempts` tries, each with the timeout, and throws the last failure. */
  def withTimeoutRetry[T](attempts: Int = 3, timeoutMs: Long = TimeoutHelper.DefaultTimeoutMs)(fn: => T): T =
    tryWithTimeout(timeoutMs)(fn) match {
      case Success(result) => result
      case Failure(e) if attempts > 1 =>
        warn(s"Call failed (${e}), ${attempts - 1} attempt(s) left")
        withTimeoutRetry(attempts - 1, timeoutMs)(fn)
      case Failure(e) => throw e
    }
}

object TimeoutHelper {
  val DefaultTimeoutMs: Long = 30000L

  private val executor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory.ofDaemonThreads("timeout-helper"))
}
