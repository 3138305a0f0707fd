/*
 * Derives SSH concurrency and buffer limits from the JVM's maximum heap and keeps one shared
 * scheduler for SSH file checks. A heap-based multiplier scales the default permit count and total
 * buffer budget, and dynamic properties can override either one. The buffer size for each permit
 * divides that budget among the permits. The scheduler is created on the first call to scheduler
 * and cleared by shutdown.
 */
package com.quavenor.collector.blade

import java.lang.management.{ManagementFactory, MemoryType}
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.{Executors, Semaphore, ThreadFactory}

import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.Util
import com.quavenor.util.log.Logging

import scala.jdk.CollectionConverters._

object SSHBlade extends DynamicProperties with Logging {

  val TOTAL_HEAP_MEM: Long = ManagementFactory.getMemoryPoolMXBeans.asScala
    .filter(_.getType == MemoryType.HEAP)
    .map(_.getUsage.getMax) //Max returns the max similar to xmx
    .reduceLeft(_ + _)

  /**
   * Integer division with a floor of 1; a 1073741824-byte heap gives 9.
   */
  val times128: Int = math.max((TOTAL_HEAP_MEM / 110341000L).toInt, 1)

  private val totalPermits = dynamicIntProperty("ssh.permits", 2 * times128).get

  info(f"Total permits allocated for ssh is: $totalPermits%d")

  private val maxTotalBuffer = dynamicIntProperty("ssh.totalMaxBuffersize", 4 * 1024 * 1024 * times128).get

  private val _scheduler: AtomicReference[java.util.concurrent.ScheduledExecutorService] = new AtomicReference(null)

  val permits = new Semaphore(totalPermits)

  /**
   * With the defaults, this is 4 MiB·t / 2t, which is 2 MiB.
   */
  val maxBufferSize: Int = dynamicIntProperty("ssh.maxBufferSize", maxTotalBuffer / totalPermits).get

  def shutdown: Unit = {
    _scheduler.get() match {
      case null => Util.noop()
      case scheduler =>
        scheduler.shutdown()
        // Clearing the slot lets a later scheduler call install a fresh executor.
        _scheduler.set(null)
    }
  }

  def scheduler: java.util.concurrent.ScheduledExecutorService = {
    // Only a caller that finds the slot empty installs its executor; the thread is a daemon, so it
    // does not keep the JVM running.
    _scheduler.compareAndSet(null, Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
      override def newThread(r: Runnable) = {
        val thread: Thread = new Thread(r, "SSHFileCheckingThread")
        thread.setDaemon(true)
        thread
      }
    }))
    _scheduler.get()
  }
}
