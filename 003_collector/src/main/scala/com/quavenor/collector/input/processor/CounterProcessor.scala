/*
 * Numbers each non-control message in a group with one shared atomic counter, then forwards the
 * same group downstream. Control messages keep their count and do not use up a number.
 */
package com.quavenor.collector.input.processor

import com.quavenor.util.pipeline.{Processor, Wire}
import java.util.concurrent.atomic.AtomicInteger
import com.quavenor.collector.CollectorBaseConstants
import com.quavenor.collector.input.{MessageGroup, CollectorMessageWrapper}

/**
 * Simple processor that intercepts the raw message and replaces the count with
 * an incremented count starting at 0.
 */
class CounterProcessor() extends Processor[MessageGroup, MessageGroup] {
  /**
   * Starts at 0 and persists across every group this instance handles, so numbering continues
   * between groups.
   */
  val counter = new AtomicInteger(0)

  def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]) {
    send(process(messageGroup))
  }

  /**
   * Mutates messages in place; with a fresh counter, data, control, data get counts 0 and 1.
   */
  private[processor] def process(messageGroup: MessageGroup): MessageGroup = {
    for (message <- messageGroup.messages) {
      if (!CounterProcessor.isControlMessage(message)) {
        message.message.setCount(counter.getAndIncrement())
      }
    }

    messageGroup
  }
}

object CounterProcessor {
  /**
   * Both tests must hold: a control id with a non-empty payload is counted.
   */
  def isControlMessage(message: CollectorMessageWrapper) = message.message.getMessageId == CollectorBaseConstants.ControlMessageId && message.message.getPayloadSize == 0
}
