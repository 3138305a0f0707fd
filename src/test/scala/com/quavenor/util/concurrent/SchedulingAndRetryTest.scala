/*
 * Checks two concurrency helpers by timing. The variable-delay executor should pick up a delay
 * changed between runs and run its task on threads named by its factory. Retry should wait with a
 * growing back-off between failed attempts and return the first success. When every attempt fails,
 * it should throw the last exception.
 */
package com.quavenor.util.concurrent

import java.util.concurrent.{CopyOnWriteArrayList, TimeUnit}
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import com.quavenor.util.retry.Retry
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SchedulingAndRetryTest {

  @Test def variableDelayIsReadBeforeEachRun(): Unit = {
    val executor = new ScheduledThreadPoolVariableRateExecutor(1, NamedThreadFactory.ofDaemonThreads("variable"))
    val delay = new AtomicLong(30)
    val runs = new CopyOnWriteArrayList[Long]()
    val threads = new CopyOnWriteArrayList[String]()
    // The delay is passed as delay.get, and the assertions below expect it to be read again before
    // each run rather than once here.
    val future = executor.scheduleWithVariableDelay(0, delay.get, TimeUnit.MILLISECONDS) {
      runs.add(System.nanoTime)
      threads.add(Thread.currentThread.getName)
      if (runs.size == 3) delay.set(400)
    }
    Thread.sleep(700)
    future.cancel(false)
    // Nanosecond run times become whole-millisecond gaps: runs at about 0, 30, 60 and 460 ms give
    // gaps of 30, 30 and 400, because the third run raises the delay.
    val gaps = runs.asScala.toList.sliding(2).map { case List(a, b) => (b - a) / 1000000 }.toList
    assertTrue(gaps.take(2).forall(_ < 300), gaps.toString)
    assertTrue(gaps.drop(2).forall(_ >= 350), gaps.toString)
    assertTrue(threads.asScala.forall(_.matches("variable-\\d+")), threads.toString)
  }

  @Test def retryBacksOffAndGivesUpWithTheLastFailure(): Unit = {
    val attempts = new AtomicInteger()
    val start = System.currentTimeMillis
    // Two failures and then a success mean waits of 50 and then 100 ms (the strategy doubles each
    // wait), hence the 150 ms lower bound below.
    assertEquals("ok", Retry.ifExceptionThrown(3, 50, backoffStrategy = (w: Long) => w * 2) { _ =>
      if (attempts.incrementAndGet() < 3) throw new IllegalStateException("not yet") else "ok"
    })
    assertTrue(System.currentTimeMillis - start >= 150)
    // The lambda receives the number of attempts left, so the last of two attempts sees 0 and its
    // exception is the one expected to be rethrown.
    val e = assertThrows(classOf[IllegalStateException], () => Retry.ifExceptionThrown(2, 1) { n => throw new IllegalStateException(s"left $n") })
    assertEquals("left 0", e.getMessage)
  }
}
