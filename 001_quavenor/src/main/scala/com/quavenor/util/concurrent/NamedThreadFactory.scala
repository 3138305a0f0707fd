package com.quavenor.util.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names its threads `<prefix>-<n>`, n counting up from 0 per factory (callers parse n back from the name).
 */
class NamedThreadFactory(prefix: String, daemonize: Boolean) extends ThreadFactory {
  private val count = new AtomicInteger(0)

  override def newThread(r: Runnable): Thread = {
    val thread = new Thread(r, s"$prefix-${count.getAndIncrement()}")
    thread.setDaemon(daemonize)
    thread
  }
}

object NamedThreadFactory {
  def ofDaemonThreads(prefix: String) = new NamedThreadFactory(prefix, daemonize = true)

  def ofNonDaemonThreads(prefix: String) = new NamedThreadFactory(prefix, daemonize = false)
}
