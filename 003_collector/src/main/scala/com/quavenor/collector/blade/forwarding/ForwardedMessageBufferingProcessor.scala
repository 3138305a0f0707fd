/*
 * Batches forwarded messages for upload on top of BufferingProcessor, which is configured with a
 * byte limit from maxUploadSizeBytes, a time limit from maxTimeToUploadMs and, through
 * Int.MaxValue, no practical count limit. Each message is measured by its own size, and each
 * processed buffer is sent on as one pile.
 */
package com.quavenor.collector.blade.forwarding

import com.quavenor.collector.input.{MessageForForwarderWithPosition, MessagePileForForwarderWithPosition}
import com.quavenor.util.pipeline.BufferingProcessor

import scala.collection.mutable.Buffer

class ForwardedMessageBufferingProcessor(maxTimeToUploadMs: Long,
                                         maxUploadSizeBytes: Int,
                                         queueCapacity: Int,
                                         sinkType: String)
    extends BufferingProcessor[MessageForForwarderWithPosition, MessagePileForForwarderWithPosition](
    maxSize = maxUploadSizeBytes,
    maxCount = Int.MaxValue,
    maxTime = maxTimeToUploadMs,
    name = s"$sinkType-Buffering",
    sinkName = "ForwardedMessage",
    sizeOf = message => message.size,
    capacity = queueCapacity) {
    /**
     * toList copies the buffer's contents into an immutable List, so the pile that is sent does
     * not change if the buffer is altered afterwards.
     */
    override def processBuffer(buffer: Buffer[MessageForForwarderWithPosition]): Unit = {
        send(MessagePileForForwarderWithPosition(buffer.toList))
    }
}
