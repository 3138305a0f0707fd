/*
 * Lazily builds two shared executors, a managed thread pool and a single-thread scheduler, each
 * held in an AtomicReference; the accessors create one on first use, and shutdown stops and clears
 * both so a later accessor call builds a new one.
 */
package com.quavenor.collector.blade.win

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.{Executors, ScheduledExecutorService}

import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.Util
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.log.Logging

object WinEventExecutor extends Logging with DynamicProperties {
  val _executor = new AtomicReference[ManagedThreadPool](null)

  val _scheduledService = new AtomicReference[ScheduledExecutorService](null)

  /**
   * Read once when the object initializes, so later changes to the property do not reach the pool.
   */
  val maxThreads: Int = dynamicIntProperty("collector.winlog.maxThreads", 16).get

  def shutdown: Unit = {
    _executor.get() match {
      case null => Util.noop
      case pool =>
        pool.getExecutorService.shutdown()
        _executor.set(null)
    }

    _scheduledService.get() match {
      case null => Util.noop
      case service =>
        service.shutdown()
        _scheduledService.set(null)
    }
  }

  def executor = {
    _executor.compareAndSet(null, new ManagedThreadPool(
      32,
      2,
      maxThreads,
      8000L,
      "WinLogEventExecutor",
      true,
      false
    ))

    // Reads back whatever the reference holds, so concurrent first callers all get the same pool.
    _executor.get().getExecutorService
  }

  def scheduledService = {
    _scheduledService.compareAndSet(null, Executors.newSingleThreadScheduledExecutor())
    _scheduledService.get()
  }
}
