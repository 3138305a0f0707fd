/*
 * Batches collector message wrappers in a buffering pipeline stage, weighing each by its payload
 * size, and sends each flushed batch downstream as one message group.
 */
package com.quavenor.collector.input

import com.quavenor.util.pipeline.BufferingProcessor
import scala.collection.mutable

/**
 * Passes dropOnFull as false and the payload-size measure up to the parent buffering stage.
 */
class GroupForwardBufferingProcessor(bufferCount: Int, bufferSize: Int, windowSize: Long, name: String, inputName: String)
  extends BufferingProcessor[CollectorMessageWrapper, MessageGroup](bufferCount, bufferSize, windowSize, name, inputName,
    dropOnFull = false,
    messageSize = (wrapper: CollectorMessageWrapper) => wrapper.message.getPayloadSize) {

  override def processBuffer(buffer: mutable.Buffer[CollectorMessageWrapper]) {
    // Copies the mutable buffer, keeping its order, so the sent group holds its own immutable
    // list.
    val messages = new mutable.ArrayBuffer[CollectorMessageWrapper](buffer.size)
    messages ++= buffer
    send(MessageGroup(messages.toList))
  }
}
