/*
 * Stores message groups in thread-safe queues and sends nothing onward. Every raw message goes to
 * raw, and its payload, decoded as UTF-8 text, goes to controlMessages or messages depending on
 * whether CounterProcessor marks it as a control message.
 */
package com.quavenor.collector.processor

import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.collector.input.MessageGroup
import com.quavenor.collector.input.processor.CounterProcessor
import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.util.pipeline._

class MessageCollectingProcessor extends Processor[MessageGroup, MessageGroup] {
  val messages = new ConcurrentLinkedQueue[String]
  val controlMessages = new ConcurrentLinkedQueue[String]
  val raw = new ConcurrentLinkedQueue[CollectorMessage]

  override def process(in: Wire[MessageGroup], messageGroup: MessageGroup, out: Seq[Wire[MessageGroup]]) {
    // Within each group, the queues keep messages in arrival order.
    messageGroup.messages.foreach { message =>
      raw.add(message.message)

      if (CounterProcessor.isControlMessage(message)) {
        controlMessages.add(new String(message.message.getPayload().array(), "UTF-8"))
      } else {
        messages.add(new String(message.message.getPayload().array(), "UTF-8"))
      }
    }
  }
}
