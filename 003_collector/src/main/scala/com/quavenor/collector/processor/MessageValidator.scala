/*
 * Checks that each message's readable payload bytes match its declared payload size, then passes
 * the group on unchanged.
 */
package com.quavenor.collector.processor

import com.quavenor.collector.input.MessageGroup
import com.quavenor.util.pipeline._

class MessageValidator extends Processor[MessageGroup, MessageGroup] {
  def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]) {
    messageGroup.messages.foreach { message =>
      // Readable bytes are limit minus position: position 4 and limit 20 give 16.
      val payloadSize = message.message.getPayload().limit() - message.message.getPayload().position()
      assert(payloadSize == message.message.getPayloadSize(),
        "Bad payload size: '%d' != '%d'".format(payloadSize, message.message.getPayloadSize()))
    }

    send(messageGroup)
  }
}
