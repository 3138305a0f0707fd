/*
 * Scales the number of sender workers up or down based on how fast events enter the queue compared
 * with how fast they leave. At construction it registers a counting listener on the queue, reads
 * its connection settings and schedules AdjustPipeTask every two minutes. Each run takes and
 * resets the worker and queue counters and then either keeps the worker count fixed or adapts it.
 * While invalidated, adjustment is skipped until the collector state reaches Online.
 */
package com.quavenor.collector

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.quota.{BlockingQuotaEnforcer, QuotaEnforcer}
import com.quavenor.collector.blade.LocalBladeContext
import com.quavenor.collector.state.{CollectorControl, CollectorStateMachine}
import com.quavenor.util.log.Logging
import com.quavenor.util.queue.PersistentDataQueue
import com.quavenor.util.time.TimeConstants._

class EventFlowController(context: LocalBladeContext,
                          queue: PersistentDataQueue[ReceiverMessage],
                          sender: CommonsHTTPSender,
                          executor: ScheduledExecutorService) extends Logging with DynamicProperties {

  /**
   * Set by invalidate and cleared by the scheduled task once the collector state descends from
   * Online; while it is set, no workers are created or destroyed.
   */
  private val invalidated = new AtomicBoolean(false)

  private val queueListener = new CountingQueueListener
  queue.registerListener(queueListener)

  /**
   * Both values are read once here, so changes to them take effect only in a new controller; a
   * fixed count of zero or less selects adaptive scaling.
   */
  private val maxWorkerCount = dynamicIntProperty("collector.connection.max", 3).get

  private val fixedWorkerCount = dynamicIntProperty("collector.connection.fixCount", -1).get

  private val checkDurationMillis = 2 minutesAsMs
  private val cutSignalCount = new AtomicInteger(0)

  // The first check runs two minutes after construction, and each later one two minutes after the
  // previous one finishes.
  executor.scheduleWithFixedDelay(new AdjustPipeTask, checkDurationMillis, checkDurationMillis, TimeUnit.MILLISECONDS)

  def invalidate() {
    info(s"Invalidating EventFlowController for sender: ${sender.senderName}")
    invalidated.set(true)
  }

  private class AdjustPipeTask extends Runnable {
    def run() {
      // Both getters reset their counters, so each run sees only the traffic of the last interval.
      val workerStat = sender.getAndResetWorkerStat
      val queueStat = queueListener.getAndResetQueueStat()

      val quotaCheck: () => Boolean =
        if (QuotaEnforcer.isQuotaEnforcerEnabled) () => isBelowQuota(sender.quotaEnforcer.get)
        else () => true

      if (invalidated.get) {
        if (CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Online)) {
          info(s"EventFlowController now online for sender: ${sender.senderName}")
          invalidated.set(false)
        }
      } else {
        adjustIfNecessary(workerStat, queueStat, quotaCheck)
      }
    }
  }

  private def isBelowQuota(enforcer: BlockingQuotaEnforcer) = {
    // If we've waited any significant amount of time for quota, don't spin up a new worker, we're over quota
    // Allow some epsilon (500 ms)
    val epsilon = 500
    // For example, 300 ms of waiting counts as below quota and 800 ms does not.
    enforcer.totalTimeWaited < epsilon
  }

  def adjustIfNecessary(workerStat: Map[Int, WorkerStat], queueStat: QueueStat, isBelowQuota: () => Boolean) {
    val outEvents = workerStat.values.foldLeft(0L)(_ + _.eventsSent)
    val outBatches = workerStat.values.foldLeft(0)(_ + _.batchCount)

    info(s"Total events in: '${queueStat.eventsProduced}', batches in: '${queueStat.batchesProduced}', " +
      s"events out: '$outEvents', batches out: '$outBatches', sender: '${sender.senderName}'")

    if (fixedWorkerCount > 0) {
      // Fixed number of connections
      val actualWorkerCount = math.min(fixedWorkerCount, maxWorkerCount)
      // For example, with a fixed count of 5, a max of 3 and one worker, two workers are created;
      // this mode never destroys workers.
      val newWorkers = actualWorkerCount - workerStat.size
      if (newWorkers > 0) {
        info(s"Configured with fix number of connections at " + actualWorkerCount)
        (0 until newWorkers).foreach {_ => sender.createWorker()}
      }
    } else {
      // Backlogged if more batches are queued than were sent out
      val isBacklogged = queue.count > outBatches

      // Increase number of connections
      if (isBacklogged && workerStat.size < maxWorkerCount && isBelowQuota()) {
        sender.createWorker()
      }

      // Decrease number of connections
      if (!isBacklogged && workerStat.size > 1) {
        // Scales each worker's observed rate up to the whole interval: a worker that sent 1000
        // events in 30000 ms counts as 4000. Workers are looked up by keys 0 to size-2.
        var theoreticalRateForOneLessConnection = 0L
        for (i <- 0 until workerStat.size - 1) {
          theoreticalRateForOneLessConnection +=
            (1.0 * checkDurationMillis / workerStat(i).millisSpentOnSend * workerStat(i).eventsSent).asInstanceOf[Long]
        }

        if (queueStat.eventsProduced <= theoreticalRateForOneLessConnection) {
          // The third consecutive shrink signal destroys one worker and resets the counter; a
          // failed check in between also resets it.
          val currentCount = cutSignalCount.incrementAndGet()

          // Avoid fluctuation
          if (currentCount > 2) {
            sender.destroyWorker()
            cutSignalCount.set(0)
          }
        } else {
          cutSignalCount.set(0)
        }
      }
    }
  }
}
