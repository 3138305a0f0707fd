package com.quavenor.collector.processor

import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}

import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{FlushableProcessor, Wire}

/**
 * A processor that gathers items into a batch (Sw) that swap takes out once full, and that a timer
 * (thread threadName, every flushInterval ms while the timer state is on) or flush takes out
 * whatever it holds. processSwapped sends a taken-out batch on through processSwappedImpl.
 * stop ends the timer, waits flushGracePeriod ms for items still coming in, then flushes.
 */
trait ControlledFlushableProcessor[In, Out, Sw] extends FlushableProcessor[In, Out] with Logging {

  def flushInterval: Long

  def flushGracePeriod: Long

  def threadName: String

  def process(in: In): Unit

  protected def swap(): Option[Sw]

  protected def processSwappedImpl(swapped: Sw): Unit

  @volatile private var timerOn = true
  private var timer: Option[ScheduledExecutorService] = None

  def process(in: Wire[In], item: In, outs: Seq[Wire[Out]]): Unit = process(item)

  protected def processSwapped(swapped: Sw): Unit = {
    try {
      processSwappedImpl(swapped)
    } catch {
      case e: Exception => error(e, s"$threadName: failed to send a batch on")
    }
  }

  def flush(): Unit = swap().foreach(processSwapped)

  /** Whether the timer flushes; while off, batches go out only when full (or on flush). */
  def setTimerState(on: Boolean): Unit = timerOn = on

  def start(): Unit = synchronized {
    if (timer.isEmpty) {
      val executor = Executors.newSingleThreadScheduledExecutor { (r: Runnable) =>
        val thread = new Thread(r, threadName)
        thread.setDaemon(true)
        thread
      }
      executor.scheduleWithFixedDelay(() => if (timerOn) flush(), flushInterval, flushInterval, TimeUnit.MILLISECONDS)
      timer = Some(executor)
    }
  }

  override def stop(): Unit = {
    synchronized {
      timer.foreach(_.shutdownNow())
      timer = None
    }
    Thread.sleep(flushGracePeriod)
    flush()
  }
}
