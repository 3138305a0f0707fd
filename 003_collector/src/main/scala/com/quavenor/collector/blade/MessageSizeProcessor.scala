package com.quavenor.collector.blade

import java.util.concurrent.atomic.{AtomicLong, LongAccumulator}

import com.quavenor.collector.input.{MessageGroup, SourcePayload}
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}

/**
  * Processor that truncates the message payload if it exceeds the configured max length.
  * Payloads that exceed the max length are truncated up to the max length.
  */
class MessageSizeProcessor extends Processor[MessageGroup, MessageGroup] with Logging {

  private[blade] var maxSize = 2 * 1024 * 1024

  private val postFilterBytes: AtomicLong = new AtomicLong(0)
  private val postFilterActualMessageSizeMax = new LongAccumulator(
    (x: Long, y: Long) => Math.max(x, y), 0L
  )

  def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]) {
    process(messageGroup)
    send(outs, messageGroup)
  }

  def process(messageGroup: MessageGroup): Unit = {
    messageGroup.messages.foreach { message =>
      val messagePayloadSize = message.message.getPayloadSize
      // Track the actual message bytes and length which remain after filtering
      postFilterBytes.addAndGet(messagePayloadSize)
      postFilterActualMessageSizeMax.accumulate(messagePayloadSize)

      // A negative maxSize disables truncation. Sizes are recorded above before truncating, so
      // stats count full payloads: a 3 MiB payload adds 3145728 bytes yet is cut to 2097152.
      if (maxSize >= 0 && messagePayloadSize > maxSize) {
        info(s"Truncated message exceeds max size of $maxSize")
        message.message.getPayload.limit(maxSize)
        message.message.setPayloadSize(maxSize)
      }
    }
  }

  /**
   * Each call returns totals since the previous call and resets both; the two resets are separate
   * steps, not one atomic swap.
   */
  def getStats(): SourcePayload = SourcePayload(postFilterBytes.getAndSet(0), postFilterActualMessageSizeMax.getThenReset())
}
