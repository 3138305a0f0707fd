package com.quavenor.util.queue.serializer

import java.io.{DataInputStream, DataOutputStream}

/**
 * Writes a queue item to a stream and reads it back; serialize returns the item's size in bytes.
 */
trait QueueDataSerializer[T] {
  def serialize(t: T, outputStream: DataOutputStream): Long

  def deserialize(inputStream: DataInputStream): T
}
