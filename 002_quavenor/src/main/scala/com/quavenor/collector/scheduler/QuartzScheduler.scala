/*
 * Hands out the one Quartz scheduler made by a shared StdSchedulerFactory, starting it on the
 * first request; shutDown stops it only once it has been started.
 */
package com.quavenor.collector.scheduler

import java.util.concurrent.atomic.AtomicBoolean

import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory

object QuartzScheduler {
  val stdSchedulerFactory = new StdSchedulerFactory
  private val init = new AtomicBoolean(false)

  // Starts the scheduler the first time it is requested.
  def scheduler: Scheduler = {
    val theScheduler = stdSchedulerFactory.getScheduler
    if (init.get() == false) {
      theScheduler.start()
      init.set(true)
    }
    theScheduler
  }

  def shutDown() = {
    if(init.get()) {
      // Going through scheduler here fetches the same factory scheduler, and init is already true,
      // so it is not started again.
      scheduler.shutdown()
    }
  }
}
