/*
 * Keeps a running total of payload sizes across all groups it forwards, then sends each group on
 * unchanged.
 */
package com.quavenor.collector.input.processor

import com.quavenor.collector.input.MessageGroup
import com.quavenor.util.pipeline.{Processor, Wire}

class PostFilterMessageSizeAccumulatorProcessor extends Processor[MessageGroup, MessageGroup] {
  /**
   * Grows for the processor's lifetime; nothing here resets it.
   */
  var postFilterSize = 0L

  override def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]): Unit = {
    messageGroup.messages.foreach { message =>
      postFilterSize += message.message.getPayloadSize
    }
    send(messageGroup)
  }
}
