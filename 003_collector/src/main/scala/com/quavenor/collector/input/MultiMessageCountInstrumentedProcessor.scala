/*
 * Counts each list input as its element count, not as one message.
 */
package com.quavenor.collector.input

trait MultiMessageCountInstrumentedProcessor[T] extends MessageCountInstrumentedProcessor[List[T]] {
  override def countMessages(messages: List[T]): Long = messages.length
}
