/*
 * Buffers pipeline items in a queue and drains them on a dedicated poller thread. process only
 * enqueues, start sets the running flag before launching the poller, and stop clears it,
 * interrupts and waits. Each taken item goes to send, inline or on a fixed pool. Success acks it
 * and resets the shared failCount; failure requeues it and sleeps with backoff.
 */
package com.quavenor.collector.processor

import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ExecutorService, Executors}

import com.quavenor.util.Throttler
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.util.queue.{DataQueueItem, LooseBlockingDataQueue}
import com.quavenor.util.time.TimeConstants._

class QueueProcessor[T](id: Any, queue: LooseBlockingDataQueue[T], parallelism: Int = 0)
  extends Processor[T, T]
  with Logging {

  def process(in: Wire[T], item: T, outs: Seq[Wire[T]]) {
    queue.put(item)
  }

  def start() {
    pollerRunning = true
    poller.start()
  }

  override def stop {
    pollerRunning = false
    poller.interrupt()
    // Spins without sleeping until the poller thread has ended.
    while (poller.isAlive) {}
  }

  private val poller = new Thread(new QueuePoller, "queue-poller-" + id)

  @volatile
  private var pollerRunning = false
  val failCount = new AtomicInteger(0)

  private class QueuePoller extends Runnable {
    private val throttler = new Throttler(Duration.ofSeconds(30))
    private val executor: Option[ExecutorService] =
      // A parallelism of 0 or less runs items on the poller thread itself, one at a time.
      if (parallelism >= 1) Some(Executors.newFixedThreadPool(parallelism))
      else None

    override def run() {
      while (pollerRunning) {
        try {
          val item: DataQueueItem[T] = queue.take()

          if (executor.isDefined) {
            executor.foreach(_.execute(() => {
              processItem(item)
            }))
          } else {
            processItem(item)
          }
        } catch {
          case ie: InterruptedException => {
            info("ID " + id + ": " + "Received InterruptedException while sending from Queue, possibly stopping")
            // The pool is shut down here, but the loop keeps taking items while pollerRunning
            // stays true.
            executor.foreach(_.shutdownNow)
          }
          case e: Exception => error(e, "ID " + id + ": " + "Error in polling from Queue")
        }
      }
    }

    private def processItem(item: DataQueueItem[T]): Unit = {
      try {
        send(item.data)
        item.ack()
        failCount.set(0)
      } catch {
        case e: Exception => {
          throttler.throttle(error(e, "ID " + id + ": " + "Error in sending from Queue"))
          item.requeue()
          Thread.sleep(exponentialBackOff)
          // Counted after the sleep, so this failure lengthens only the next backoff.
          failCount.incrementAndGet()
        }
      }
    }

    // 100ms doubled per consecutive failure (up to 5 doublings), capped at 2 seconds
    private def exponentialBackOff: Long = {
      // With failCount 3 this gives 100 times 8, or 800 ms. From 5 on, 3200 ms is capped to 2000.
      Math.min(Math.abs(100.milliseconds * (1L << Math.min(failCount.get(), 5))), 2.secondsAsMs)
    }

  }
}
