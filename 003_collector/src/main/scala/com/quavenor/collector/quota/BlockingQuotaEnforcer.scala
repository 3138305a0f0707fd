/*
 * Limits how fast callers may use a quota resource, pacing blocking callers against capacity
 * batches granted by a quota server. A blocking call queues a Waiter holding a zero-permit
 * semaphore and blocks on it; a non-blocking call is handed to a separate non-blocking enforcer.
 * One daemon consumer thread takes waiters from the shared deque, deducts their units from the
 * current batch while sleeping so use is spread over the server's wait interval, and reports each
 * finished batch to get the next one. Callers must call start() before reporting usage, and stop()
 * releases every waiter still queued.
 */
package com.quavenor.collector.quota

import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import java.util.concurrent.{BlockingDeque, LinkedBlockingDeque, ScheduledFuture, Semaphore, TimeUnit}
import java.util.Date

import com.quavenor.interchange.collector.quota.ResourceType.ResourceType
import com.quavenor.interchange.collector.quota.ResourcePrinter
import com.quavenor.util.Util
import com.quavenor.util.log.Logging
import com.quavenor.util.time.{TimeConstants, TimeSource}
import TimeConstants._

import scala.jdk.CollectionConverters._

/**
 * QuotaEnforcer blocking wrapper.
 *
 *
 * @param resourceType - Quota resource type to manage.
 * @param stub - Stub to use when communicating with the QuotaManager
 * @param capacityHandler - CapacityHandler decides what to do with capacity given by the server.
 *                        Leave empty to keep default behaviour.
 */
class BlockingQuotaEnforcer(
  val resourceType: ResourceType,
  stub: QuotaManagerStub,
  capacityHandler: CapacityHandler = new FixedCapacityHandler(),
  timeout: Long = 10.minutesAsMs
) extends QuotaEnforcer with Logging with TimeSource {

  /**
   * Non-blocking requests go only here and never touch the wait queue or the consumer thread.
   */
  private val nonBlockingEnforcer = new NonBlockingQuotaEnforcer(resourceType, stub.sender, ignoreFailures = true)
  /**
   * Unbounded deque shared with the consumer; a partly served waiter is put back at the front, so
   * it is finished before later waiters.
   */
  private val waitQueue = new LinkedBlockingDeque[Waiter]
  private val consumer = new QuotaEnforcerQueueConsumer(waitQueue, stub, resourceType, capacityHandler, timeout)

  private def asString(units: Long) = ResourcePrinter.toReadableString(units, resourceType)

  private val LogCapacityFreqSec = 10
  private val blockingUnitsRequested = new AtomicLong(0)
  private val nonBlockingUnitsRequested = new AtomicLong(0)
  private val running = new AtomicBoolean(false)
  private var logTask: Option[ScheduledFuture[_]] = None

  def start() = {
    if (running.compareAndSet(false, true)) {
      info("Starting BlockingQuotaEnforcer")

      // Every 10 seconds the counters are read and reset together, so each log line covers one
      // interval. For example, 5000 units requested gives a speed of 5000 / 10 = 500 per second.
      logTask = Some(QuotaEnforcer.executor.scheduleWithFixedDelay(() => {
        val blockingUnitsSnapshot = blockingUnitsRequested.getAndSet(0L)
        val nonBlockingUnitsSnapshot = nonBlockingUnitsRequested.getAndSet(0L)
        val usage = asString(blockingUnitsSnapshot + nonBlockingUnitsSnapshot)
        val speed = asString((blockingUnitsSnapshot + nonBlockingUnitsSnapshot) / LogCapacityFreqSec) + "/s"
        val capacityLeft = asString(consumer.left)
        val until = new Date(consumer.until)

        if(blockingUnitsSnapshot + nonBlockingUnitsSnapshot > 0) {
          info(s"BlockingQuotaEnforcer($resourceType) - Requested: $usage ($speed). Remaining capacity: $capacityLeft (until $until)")
        }
      }, LogCapacityFreqSec, LogCapacityFreqSec, TimeUnit.SECONDS))

      consumer.start()
    }
  }

  def stop() = {
    if (running.compareAndSet(true, false)) {
      info("Stopping BlockingQuotaEnforcer")
      logTask.foreach(_.cancel(false))
      logTask = None
      consumer.stop()
    }
  }

  private def incrementUsageStats(howMuch: Long, blocking: Boolean): Unit = {
    if (blocking) blockingUnitsRequested.addAndGet(howMuch)
    else nonBlockingUnitsRequested.addAndGet(howMuch)
  }

  /**
   * The message must contain one %s, which is filled with the elapsed milliseconds after f runs,
   * whether it blocked or not.
   */
  private def withTimeLogging[T](message: String)(f: => T): T = {
    val time = now
    val r = f
    debug(message.format(now - time))
    r
  }

  def reportQuotaUsage(units: Long, blocking: Boolean = true): Unit = {
    withTimeLogging(s"Requested ${asString(units)} (blocking: $blocking) in %s ms") {
      if (!running.get) throw new QuotaEnforcementOffException

      if (!blocking) {
        nonBlockingEnforcer.reportQuotaUsage(units)
      } else {
        val waiter = Waiter(units)
        waitQueue.offer(waiter)
        // stop() may have drained the queue already; release this waiter too.
        if (!running.get) consumer.drainWaiters()
        // Blocks until the consumer has deducted all of this waiter's units, or until a drain or a
        // consumer error releases it.
        waiter.semaphore.acquire()
      }
      // Counted only after the call returns, so a caller still blocked is not yet in the logged
      // usage.
      incrementUsageStats(units, blocking)
    }
  }

  def reportQuotaUsage(units: Long): Unit = {
    reportQuotaUsage(units, true)
  }

  /**
   * Sum of the wait times the server sent since the last call; reading it resets it to zero.
   */
  def totalTimeWaited: Long = consumer.getAndResetTimeWaited
}

class QuotaEnforcerQueueConsumer(
  waitQueue: BlockingDeque[Waiter],
  stub: QuotaManagerStub,
  resourceType: ResourceType,
  capacity: CapacityHandler,
  timeout: Long = 10.minutesAsMs
) extends Logging with TimeSource {

  private val _timeWaited = new AtomicLong(0)
  def getAndResetTimeWaited = _timeWaited.getAndSet(0)
  def addTimeWaited(time: Long) = _timeWaited.addAndGet(time)

  private def asString(units: Long) = ResourcePrinter.toReadableString(units, resourceType)

  /**
   * Written by the consumer thread after each server reply; the time of the next reply bounds the
   * pacing window in sleepProportionally.
   */
  private var timeOfNextRequest = now
  private var timeOfLastRequest = now

  private val running = new AtomicBoolean(false)
  private var threadOpt: Option[Thread] = None

  // Additional getters for stats / logging
  def left  = capacity.left
  def until = timeOfNextRequest

  def start() = {
    if (running.compareAndSet(false, true)) {
      info("Starting QuotaEnforcerQueueConsumer")
      // Capacity is reset before the thread exists, so each start begins with a fresh batch.
      capacity.reset()
      val thread = ThreadSugar.runAsNewThread(s"BlockingQuotaEnforcer($resourceType)") {
        // Don't assume anything about our current capacity. Get new capacity and return immediately
        // even if we got zero capacity.
        ThreadSugar.safeExec {
          reportAndGetCapacity()
        }

        // Runs until the thread is interrupted; an interrupt caught below restores the flag so
        // this loop exits.
        ThreadSugar.safeLoop {
          consumeAllCapacity()
          reportAndGetCapacity()
        }
      }
      threadOpt = Some(thread)
    }
  }

  private def consumeAllCapacity(): Unit = {
    debug(s"Consuming capacity of ${asString(capacity.left)}")
    // take() blocks while the queue is empty, so the thread idles here with capacity left until a
    // waiter arrives.
    while (capacity.left > 0) {
      val Waiter(units, semaphore) = waitQueue.take()
      debug(s"Processing wait for ${asString(units)}. Capacity left is: ${asString(capacity.left)}")

      try {
        // For example, with 300 left and a waiter needing 500, the 300 are deducted and a waiter
        // for 200 with the same semaphore goes back to the front; capacity is now 0, so the loop
        // ends and the next batch is requested.
        if (capacity.left >= units) {
          deductSlowly(units)
          semaphore.release()
          debug(s"Fully processed waiter. new capacity is ${asString(capacity.left)}")
        } else {
          val capacityStillNeeded = units - capacity.left
          deductSlowly(capacity.left)
          // Add back to front of queue with updated units.
          waitQueue.offerFirst(Waiter(units = capacityStillNeeded, semaphore = semaphore))
          // stop() may have drained the queue already; release this waiter too.
          if (!running.get) drainWaiters()
          debug(s"Partially processed waiter. new capacity is ${asString(capacity.left)}")
        }
      } catch {
        // The semaphore is released so the caller is not left blocked, and the interrupt flag is
        // set again so safeLoop stops.
        case ie: InterruptedException =>
          error(ie, "InterruptedException occurred while consuming capacity. Releasing semaphore.")
          semaphore.release()
          Thread.currentThread().interrupt()
        // The caller is released, then the error is rethrown to safeExec, which logs it and pauses
        // before the loop tries again.
        case e: Exception =>
          error(e, "Exception occurred while consuming capacity. Releasing semaphore.")
          semaphore.release()
          throw e
      }
    }
  }

  private def reportAndGetCapacity(): Unit = {
    // The units used from the batch that just ended.
    val capacityConsumed = capacity.currentBatchSize - capacity.left // Capacity left should really be zero here!
    info(s"Reporting quota usage of ${asString(capacityConsumed)} to server. ")
    val time = now
    val ack = stub.reportQuotaUsage(QuotaEnforcer.newRequestId(), capacityConsumed)
    val wait = ack.timeUntilNextRequest
    addTimeWaited(ack.timeUntilNextRequest)
    // The time is taken before the server call, so the pacing window starts when the request was
    // sent.
    timeOfNextRequest = time + wait
    timeOfLastRequest = time

    // Get size and validity of the next batch.
    capacity.doneWithBatch(ack.timeUntilNextRequest)
    val maxAvgSpeed = capacity.currentBatchSize / wait.toDouble
    val nextBatch = asString(capacity.currentBatchSize)
    info(s"QuotaEnforcerServer ack - Wait-time: ${wait / 1000}s (until ${new Date(now + wait)}))")
    info(f"Next batch - Size: '$nextBatch'. Max avg speed: $maxAvgSpeed%,f units/s'")
    debug(s"Current time: ${now}. Wait until ${now + wait}")
  }

  private def deductSlowly(amountToDeduct: Long): Unit = {
    val timeSlept = sleepProportionally(amountToDeduct)
    capacity.deduct(amountToDeduct, timeSlept)
  }

  private def sleepProportionally(amountToDeduct: Long): Long = {
    // Once the next request time has passed, deductions happen without sleeping.
    if (nowIsEarlierThan(timeOfNextRequest)) {
      // Sleep until the same fraction of the wait interval has passed as the fraction
      // of the batch that will be used after this deduction.
      val batchFractionUsed = 1 - ((capacity.left - amountToDeduct) / capacity.currentBatchSize.toDouble)
      val sleepUntil = timeOfLastRequest + (batchFractionUsed * (timeOfNextRequest - timeOfLastRequest))
      // Negative values mean the target time has already passed and become zero.
      val sleepTime = math.max(0, sleepUntil.toLong - now)
      debug(s"Sleeping for $sleepTime ms (reportQuotaUsage is $amountToDeduct units)")
      if (sleepTime > 0) Thread.sleep(sleepTime)
      sleepTime
    } else {
      0
    }
  }

  def stop() = {
    if (running.compareAndSet(true, false)) {
      info("Stopping QuotaEnforcerQueueConsumer")
      // Interrupting stops the consumer loop and wakes it from take() or sleep; the drain then
      // frees callers blocked in reportQuotaUsage.
      threadOpt.foreach(_.interrupt())
      drainWaiters()
      threadOpt = None
    }
  }

  def drainWaiters(): Unit = {
    // Waiters are moved out of the queue before their semaphores are released, so each drained
    // waiter is released once here.
    val list = new java.util.ArrayList[Waiter](waitQueue.size())
    waitQueue.drainTo(list)
    list.asScala.foreach(_.semaphore.release())
  }
}

/**
 * Someone waiting to deduct units from the capacity.
 */
case class Waiter(units: Long, semaphore: Semaphore = new Semaphore(0))

object ThreadSugar extends Logging {
  def safeExec[T](f: => T): Unit = {
    try {
      f
    } catch {
      // InterruptedException is matched before the general Exception case; the flag is set again
      // because catching it cleared it.
      case ie: InterruptedException => {
        info("Thread was interrupted while running...")
        Thread.currentThread().interrupt()
      }
      case e: Exception => {
        error(e, "Exception while running loop")
        Util.sleep(1.secondsAsMs)
      }
    }
  }

  def safeLoop[T](f: => T): Unit = {
    // Thread.interrupted() clears the flag as it tests it, so the loop stops on the first
    // interrupt it sees.
    while (!Thread.interrupted()) {
      safeExec(f)
    }
  }

  def runAsNewThread(threadName: String)(f: => Unit): Thread = {
    val thread = new Thread(new Runnable() {
      override def run(): Unit = {
        f
      }
    }, threadName)

    // A daemon thread does not keep the JVM alive if stop() is never called.
    thread.setDaemon(true)
    thread.start()
    thread
  }
}

/**
 * Thrown by reportQuotaUsage whenever the enforcer is not running, including after stop().
 */
class QuotaEnforcementOffException extends Exception("Attempt to report quota usage before starting QuotaEnforcer")
