package com.quavenor.util.pipeline

import java.util.concurrent.{Executors, TimeUnit}

import com.quavenor.util.concurrent.NamedThreadFactory.ofDaemonThreads
import com.quavenor.util.log.Logging

import scala.collection.mutable
import scala.util.control.NonFatal

/**
 * Gathers items and hands them to processBuffer in arrival order once maxCount items or maxSize
 * bytes (as messageSize counts them) are held, or maxTime ms after the first item came in.
 * Count and size flushes run on the caller's thread, time flushes on a shared pool; flushes never
 * overlap. At capacity items the buffer is flushed by the caller, or the new item is dropped when
 * dropOnFull.
 */
abstract class BufferingProcessor[In, Out](maxCount: Int, maxSize: Int, maxTime: Long, name: String, sinkName: String,
                                           dropOnFull: Boolean, messageSize: In => Int,
                                           capacity: Int = 10000)
  extends FlushableProcessor[In, Out] with Logging {

  def this(maxSize: Int, maxCount: Int, maxTime: Long, name: String, sinkName: String, sizeOf: In => Int, capacity: Int) =
    this(maxCount, maxSize, maxTime, name, sinkName, false, sizeOf, capacity)

  def processBuffer(buffer: mutable.Buffer[In]): Unit

  private val lock = new Object
  private val sendLock = new Object
  private var buffer = new mutable.ArrayBuffer[In]
  private var bytes = 0L
  // Bumped by every flush, so a timer set for an earlier buffer does nothing.
  private var generation = 0L
  private var dropped = 0L

  def process(in: Wire[In], item: In, outs: Seq[Wire[Out]]): Unit = {
    val size = messageSize(item)
    var placed = false
    while (!placed) {
      lock.synchronized {
        if (buffer.size < capacity) {
          if (buffer.isEmpty) startTimer(generation)
          buffer += item
          bytes += size
          placed = true
        } else if (dropOnFull) {
          dropped += 1
          if (dropped % 1000 == 1) warn(s"$name ($sinkName): buffer full, $dropped items dropped so far")
          placed = true
        }
      }
      if (!placed) sendBuffer(buffer.size >= capacity)
    }
    if (lock.synchronized(isDue)) sendBuffer(isDue)
  }

  def flush(): Unit = sendBuffer(true)

  override def stop(): Unit = flush()

  private def isDue = buffer.size >= maxCount || bytes >= maxSize

  // `due` is checked under the lock, just before the buffer is swapped for an empty one.
  private def sendBuffer(due: => Boolean): Unit = sendLock.synchronized {
    val full = lock.synchronized {
      if (buffer.isEmpty || !due) None
      else {
        val taken = buffer
        buffer = new mutable.ArrayBuffer[In]
        bytes = 0
        generation += 1
        Some(taken)
      }
    }
    full.foreach(processBuffer)
  }

  private def startTimer(gen: Long): Unit = {
    val flushTask: Runnable = () =>
      try sendBuffer(generation == gen)
      catch {
        case NonFatal(e) => error(e, s"$name ($sinkName): timed flush failed")
      }
    val handOver: Runnable = () => BufferingProcessor.flushers.execute(flushTask)
    BufferingProcessor.timer.schedule(handOver, maxTime, TimeUnit.MILLISECONDS)
  }
}

object BufferingProcessor {
  // The timer thread only hands over; the flush itself runs on a pool thread, so a slow
  // downstream holds up no other buffer's timer.
  private val timer = Executors.newSingleThreadScheduledExecutor(ofDaemonThreads("buffering-timer"))
  private val flushers = Executors.newCachedThreadPool(ofDaemonThreads("buffering-flusher"))
}
