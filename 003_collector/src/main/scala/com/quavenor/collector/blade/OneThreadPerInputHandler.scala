/*
 * Keeps one InputThread per Input and reconciles that set against each new list of inputs. Threads
 * for inputs no longer listed are halted without a join and have their stats flushed, new inputs
 * get a thread entry, and every listed input is handed the current blade pipeline. Threads start
 * during reconciliation only when immediate is set; otherwise start launches all tracked threads.
 * Each InputThread creates its Java thread on start, and halt stops the input, then joins or
 * interrupts depending on the grace period.
 */
package com.quavenor.collector.blade

import java.util.concurrent.ConcurrentHashMap

import com.quavenor.collector.input.{Input, MessageGroup}
import com.quavenor.util.Util
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.Pipeline
import com.quavenor.util.retry.Retry
import com.quavenor.util.time.TimeConstants._

import scala.collection.Iterable
import scala.jdk.CollectionConverters._
import scala.util.Try

class OneThreadPerInputHandler extends BladeInputsHandler with Logging {
  protected val threadMap = new ConcurrentHashMap[Input[_], InputThread]().asScala

  override def handleInputsImpl(inputs: Iterable[Input[_]], immediate: Boolean): Unit = {
    // The set difference uses Input equality, so an input that compares equal to a tracked one
    // keeps its existing thread.
    val inputsToRemove = threadMap.keySet.diff(inputs.toSet)
    for (i <- inputsToRemove) {
      threadMap.remove(i) match {
        // A negative wait makes halt skip joining and go straight to repeated interrupts.
        case Some(t) => t.halt(-1)
        case None => Util.noop()
      }

      i.flushStats()
    }

    for (input <- inputs) {
      val thread = threadMap.getOrElseUpdate(input, new InputThread(bladeId(), bladePipeline, input))
      thread.i.setBladePipeline(bladePipeline)
      // An input that is already running is never restarted, and with immediate false a new entry
      // waits for start.
      if (immediate && !thread.i.running) {
        thread.start()
      }
    }
  }

  override def start: Unit = {
    threads.foreach(_.start())
  }

  override def stop(gracePeriod: Int): Unit = {
    threads.foreach(_.halt(gracePeriod))
  }

  override def inputs: Iterable[Input[_]] = threadMap.keys

  private def threads: Iterable[InputThread] = threadMap.values
}

class InputThread(bladeId: Long, bladePipeline: Pipeline[MessageGroup], val i: Input[_]) extends Logging {

  /**
   * Stays null until start, so halting before start only calls stop on the input.
   */
  var thread: Thread = _

  def start(): Unit = {
    thread = new Thread(i, "Blade: %016X - %s".format(bladeId, i.name))
    i.setBladePipeline(bladePipeline)
    i.start()
    thread.start()
  }

  def halt(timeToWaitForThreadStopInMillis: Int): Unit = {
    if (i.preInterruptOnStop && thread != null) {
      try {
        thread.interrupt()
      } catch {
        case ex: Exception => error(ex, "Exception occurred interrupting thread")
      }
    }

    i.stop()

    if (thread != null) {
      // A positive grace period joins for that many milliseconds and then interrupts if the thread
      // is still alive, zero joins with no limit, and a negative value interrupts at once.
      if (timeToWaitForThreadStopInMillis > 0) {
        thread.join(timeToWaitForThreadStopInMillis)
        if (thread.isAlive) {
          interruptWithRetry()
        }
      } else if (timeToWaitForThreadStopInMillis == 0) {
        thread.join()
      } else {
        interruptWithRetry()
      }
    }
  }

  protected def interruptWithRetry(): Unit = {
    if (thread != null) {
      // Interrupts at most five times, with a jitter around two seconds between tries, while the
      // condition that the thread has died fails.
      Retry.retryIfConditionFailed(maxRetries = 5,
        message = "retry if thread is not interrupted",
        condition = thread.isAlive == false,
        jitter = Retry.jitter(2.secondsAsMs, _),
        onFailure = () => {
          Try(thread.interrupt()).failed.foreach(warn(_))
      })
    }
  }
}
