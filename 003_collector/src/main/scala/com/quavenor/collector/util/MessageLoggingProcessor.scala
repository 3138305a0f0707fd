/*
 * Pipeline stage that logs each message payload in a group at info level and writes nothing to its
 * out wires.
 */
package com.quavenor.collector.util

import com.quavenor.collector.input.MessageGroup
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}

class MessageLoggingProcessor extends Processor[MessageGroup, MessageGroup] with Logging {

  override def process(in: Wire[MessageGroup], messageGroup: MessageGroup, out: Seq[Wire[MessageGroup]]): Unit = {
    messageGroup.messages.foreach { message =>
      // The payload bytes are decoded with the platform default charset.
      info(new String(message.message.getPayload.array()))
    }
  }
}
