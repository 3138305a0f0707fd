package com.quavenor.util.queue

import java.util.concurrent.{LinkedBlockingDeque, Semaphore}
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Memory-only queue of up to capacity items, taken ones counted until acked; put blocks while it is
 * full, and a requeue never does. A requeued item goes back to the front (taken next) when
 * requeueFirst, else to the back.
 */
class InMemoryLinkedBlockingQueue[T](capacity: Int, requeueFirst: Boolean) extends LooseBlockingDataQueue[T] {
  private val deque = new LinkedBlockingDeque[T]()
  private val room = new Semaphore(capacity)

  def put(t: T): Unit = {
    room.acquire()
    deque.putLast(t)
  }

  def take(): DataQueueItem[T] = {
    val t = deque.takeFirst()
    new DataQueueItem[T] {
      private val settled = new AtomicBoolean(false)

      val data: T = t

      def ack(): Unit = if (settled.compareAndSet(false, true)) room.release()

      def requeue(): Unit = if (settled.compareAndSet(false, true)) {
        if (requeueFirst) deque.putFirst(t) else deque.putLast(t)
      }
    }
  }
}
