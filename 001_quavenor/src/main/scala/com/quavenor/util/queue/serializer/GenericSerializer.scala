package com.quavenor.util.queue.serializer

import java.io.{DataInputStream, DataOutputStream}

/**
 * Serializer over a byte-array form of T, written as its length and then the bytes.
 */
trait GenericSerializer[T] extends QueueDataSerializer[T] {
  def toByteArray(t: T): Array[Byte]

  def fromByteArray(bytes: Array[Byte]): T

  override def serialize(t: T, outputStream: DataOutputStream): Long = {
    val bytes = toByteArray(t)
    outputStream.writeInt(bytes.length)
    outputStream.write(bytes)
    4L + bytes.length
  }

  override def deserialize(inputStream: DataInputStream): T = {
    val bytes = new Array[Byte](inputStream.readInt())
    inputStream.readFully(bytes)
    fromByteArray(bytes)
  }
}
