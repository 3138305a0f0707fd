package com.quavenor.util.queue

/**
 * Told of every item put into a queue (produced) and every item acked (consumed).
 */
trait QueueListener[T] {
  def batchProduced(t: T): Unit

  def batchConsumed(t: T): Unit
}
