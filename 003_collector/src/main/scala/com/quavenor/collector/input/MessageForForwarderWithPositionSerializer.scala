/*
 * Adapts the Avro byte conversion to the queue serializer interfaces. The serializer encodes and
 * decodes one message. The pileSerializer splits a pile into its message list, rebuilds a pile
 * from a list, and hands each message to the serializer.
 */
package com.quavenor.collector.input

import com.quavenor.util.queue.serializer.{BatchSerializer, GenericSerializer}

object MessageForForwarderWithPositionSerializer {

  val pileSerializer = new BatchSerializer[MessagePileForForwarderWithPosition, MessageForForwarderWithPosition] {
    override def genericSerializer = MessageForForwarderWithPositionSerializer.serializer

    override def getListOfObjects(pile: MessagePileForForwarderWithPosition) = {
      pile.messages
    }

    override def createPile(pile: List[MessageForForwarderWithPosition]) = MessagePileForForwarderWithPosition(pile)
  }

  val serializer = new GenericSerializer[MessageForForwarderWithPosition] {
    override def toByteArray(t: MessageForForwarderWithPosition): Array[Byte] = {
      MessageForForwarderAvroConverters.toByteArray(t)
    }

    override def fromByteArray(bytes: Array[Byte]): MessageForForwarderWithPosition = {
      MessageForForwarderAvroConverters.fromByteArray(bytes)
    }
  }
}
