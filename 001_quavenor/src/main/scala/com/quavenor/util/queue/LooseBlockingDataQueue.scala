package com.quavenor.util.queue

/**
 * A blocking queue (put waits for room, take for an item) whose take hands out items that stay
 * owed until acked: requeue puts one back to be taken again.
 */
trait LooseBlockingDataQueue[T] {
  def put(t: T): Unit

  def take(): DataQueueItem[T]
}

/**
 * An item taken from a queue. Exactly one of ack (done with, drop it) or requeue (give it back)
 * should follow; later calls do nothing.
 */
trait DataQueueItem[T] {
  def data: T

  def ack(): Unit

  def requeue(): Unit
}
