/*
 * Names the input and output sides of message-group piler stages "Message" and "MessagePiles".
 */
package com.quavenor.collector.processor

import com.quavenor.collector.input.MessageGroup
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.GenericPiler

trait AbstractMessagePiler[T] extends GenericPiler[MessageGroup, T] with Logging {
  override def inName = "Message"
  override def outName = "MessagePiles"
}
