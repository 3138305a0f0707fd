package com.quavenor.collector.input

import java.util.concurrent.atomic.AtomicLong

import com.quavenor.util.pipeline.{Processor, Wire}

/**
 * Passes items on unchanged, counting the messages that come in and those sent on (an item is one
 * message unless countMessages says otherwise).
 */
trait MessageCountInstrumentedProcessor[T] extends Processor[T, T] {
  private val messagesIn = new AtomicLong(0)
  private val messagesOut = new AtomicLong(0)

  def countMessages(messages: T): Long = 1

  def process(in: Wire[T], messages: T, outs: Seq[Wire[T]]): Unit = {
    val count = countMessages(messages)
    messagesIn.addAndGet(count)
    send(outs, messages)
    messagesOut.addAndGet(count)
  }

  /** Counts since the previous call. */
  def getMessageCountStats(): MessageCountStats = MessageCountStats(messagesIn.getAndSet(0), messagesOut.getAndSet(0))
}
