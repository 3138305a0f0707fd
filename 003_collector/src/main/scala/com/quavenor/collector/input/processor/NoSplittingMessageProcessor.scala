/*
 * Passes each message through unchanged, wrapped as a one-element list, so the next stage gets
 * exactly one message per group.
 */
package com.quavenor.collector.input.processor

import com.quavenor.collector.input.MessageWithPosition
import com.quavenor.util.pipeline.{Processor, Wire}

class NoSplittingMessageProcessor[T] extends Processor[MessageWithPosition[T], List[MessageWithPosition[T]]] {

  override def process(in: Wire[MessageWithPosition[T]], s: MessageWithPosition[T], outs: Seq[Wire[List[MessageWithPosition[T]]]]): Unit = {
    send(s :: Nil)
  }
}
