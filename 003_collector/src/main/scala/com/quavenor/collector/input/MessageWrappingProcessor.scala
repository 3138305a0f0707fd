/*
 * Wraps each incoming value in a MessageWithPosition with every optional part left empty, then
 * sends it on.
 */
package com.quavenor.collector.input

import com.quavenor.util.pipeline.{Wire, Processor}

class MessageWrappingProcessor[T] extends Processor[T, MessageWithPosition[T]] {
  def process(in: Wire[T], ref: T, outs: Seq[Wire[MessageWithPosition[T]]]) {
    send(MessageWithPosition[T](ref))
  }
}
