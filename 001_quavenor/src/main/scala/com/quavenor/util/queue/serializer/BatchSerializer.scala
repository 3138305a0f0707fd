package com.quavenor.util.queue.serializer

import java.io.{DataInputStream, DataOutputStream}

/**
 * Serializer of a pile B of T items: the item count, then each item through genericSerializer.
 */
trait BatchSerializer[B, T] extends QueueDataSerializer[B] {
  def genericSerializer: GenericSerializer[T]

  def getListOfObjects(pile: B): List[T]

  def createPile(pile: List[T]): B

  override def serialize(pile: B, outputStream: DataOutputStream): Long = {
    val items = getListOfObjects(pile)
    outputStream.writeInt(items.size)
    items.foldLeft(4L)((size, item) => size + genericSerializer.serialize(item, outputStream))
  }

  override def deserialize(inputStream: DataInputStream): B =
    createPile(List.fill(inputStream.readInt())(genericSerializer.deserialize(inputStream)))
}
