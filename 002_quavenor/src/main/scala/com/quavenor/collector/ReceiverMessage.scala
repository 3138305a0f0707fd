/*
 * Holds one queued batch (a payload, its event and pile counts, its sizes and its audit data) and
 * turns it into a length-prefixed binary record on a data stream and back again. The audit data is
 * stored as an Avro record that is itself length-prefixed inside that binary record. Deserialize
 * has to read the fields in exactly the order serialize writes them. A listener adds up produced
 * and consumed events and batches, and getAndResetQueueStat hands out those totals while setting
 * them back to zero.
 */
package com.quavenor.collector

import java.io.{DataInputStream, DataOutputStream}
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import com.quavenor.collector.audit.MessageAuditAndCounting
import com.quavenor.interchange.collector.v1.MessageAuditAndCountingAvro
import com.quavenor.util.queue.QueueListener
import com.quavenor.util.queue.serializer.QueueDataSerializer

import scala.jdk.CollectionConverters._

/**
 * When no audit data is given, messageAuditInfo defaults to an empty count map and an empty
 * control-ID list.
 */
case class ReceiverMessage(payload: Array[Byte], compressed: Boolean, numOfPiles: Int,
                           numOfEvents: Int, encodedSize: Int, eventSize: Int,
                           messageAuditInfo: MessageAuditAndCounting =
                              new MessageAuditAndCounting(Map.empty, List.empty)) {

  /**
   * Counts only the payload bytes, not the flags, the counts or the audit data.
   */
  def size = payload.length
}

object ReceiverMessage {
  private val FixedSize = 6 * 4 // 6 ints, 4 byte each.

  val Serializer: QueueDataSerializer[ReceiverMessage] = new QueueDataSerializer[ReceiverMessage] {

    // Writes the payload length, the payload, the compressed flag, four ints, then the audit
    // length and the audit bytes. The return value is the payload length plus FixedSize, so a
    // 100-byte payload returns 124.
    override def serialize(msg: ReceiverMessage, outputStream: DataOutputStream): Long = {
      outputStream.writeInt(msg.payload.length)
      outputStream.write(msg.payload)
      outputStream.writeBoolean(msg.compressed)
      outputStream.writeInt(msg.numOfPiles)
      outputStream.writeInt(msg.numOfEvents)
      outputStream.writeInt(msg.encodedSize)
      outputStream.writeInt(msg.eventSize)
      val messageCountingAvro = toMessageCountingAvro(msg.messageAuditInfo)
      // Copies only the bytes from the buffer's position to its limit, which is the part the audit
      // length prefix should count.
      val messageCountingByteArr = toByteArray(messageCountingAvro.toByteBuffer)
      outputStream.writeInt(messageCountingByteArr.length)
      outputStream.write(messageCountingByteArr)

      msg.size + FixedSize
    }

    // Reads the same order serialize writes, so a field added to one method must be added to the
    // other in the same place.
    override def deserialize(inputStream: DataInputStream): ReceiverMessage = {
      val length = inputStream.readInt()
      val payload = new Array[Byte](length)
      var bytesRead = 0
      // A single read may return fewer bytes than asked for, so the loop repeats until the payload
      // array is full.
      while (bytesRead < length) {
        bytesRead += inputStream.read(payload, bytesRead, length - bytesRead)
      }

      val compressed = inputStream.readBoolean()
      val numOfPiles = inputStream.readInt()
      val numOfEvents = inputStream.readInt()
      val encodedSize = inputStream.readInt()
      val eventSize = inputStream.readInt()

      val msgCountingBytesLen = inputStream.readInt()
      val msgCountingBytesArr = new Array[Byte](msgCountingBytesLen)
      bytesRead = 0
      while(bytesRead < msgCountingBytesLen) {
        bytesRead += inputStream.read(msgCountingBytesArr, bytesRead, msgCountingBytesLen - bytesRead)
      }
      val messageAuditAndCountingAvro = MessageAuditAndCountingAvro.fromByteBuffer(toByteBuffer(msgCountingBytesArr))

      ReceiverMessage(payload, compressed, numOfPiles, numOfEvents, encodedSize, eventSize, fromMessageCountingAvro(messageAuditAndCountingAvro))
    }

    private def toByteArray(byteBuffer: ByteBuffer): Array[Byte] = {
      val byteArray = new Array[Byte](byteBuffer.remaining())
      byteBuffer.get(byteArray)
      byteArray
    }

    private def toByteBuffer(byteArray: Array[Byte]): ByteBuffer = {
      ByteBuffer.wrap(byteArray)
    }

    private def toMessageCountingAvro(messageAudit: MessageAuditAndCounting): MessageAuditAndCountingAvro = {
      // UUID keys become strings and the counts become boxed Java Longs, because the Avro record
      // takes Java collections of CharSequence.
      val javaMap: java.util.Map[CharSequence, java.lang.Long] = messageAudit.messageCounting.map {
        case (uuid, value) => uuid.toString.asInstanceOf[CharSequence] -> java.lang.Long.valueOf(value)
      }.asJava
      val controlIds: java.util.List[CharSequence] = messageAudit.controlIds.map{id:UUID => id.toString.asInstanceOf[CharSequence]}.asJava
      new MessageAuditAndCountingAvro(javaMap, controlIds)
    }

    private def fromMessageCountingAvro(messageAuditAvro: MessageAuditAndCountingAvro): MessageAuditAndCounting = {
      // Each string is parsed back with UUID.fromString, which throws IllegalArgumentException if
      // the string is malformed.
      val messageCounting = Map(messageAuditAvro.getUUIDToCount.asScala.map {
        case (str, value) => UUID.fromString(str.toString) -> value.longValue()
      }.toSeq: _*)
      val controlIds = messageAuditAvro.getControlIds.asScala.map { charSequence => UUID.fromString(charSequence.toString) }.toList
      MessageAuditAndCounting(messageCounting, controlIds)
    }
  }
}

/**
 * AtomicLong counters let the produced and consumed callbacks run at the same time without losing
 * any increments.
 */
class CountingQueueListener extends QueueListener[ReceiverMessage] {
  private val numEventsProduced = new AtomicLong(0L)
  private val numBatchesProduced = new AtomicLong(0L)
  private val numEventsConsumed = new AtomicLong(0L)
  private val numBatchesConsumed = new AtomicLong(0L)

  override def batchProduced(message: ReceiverMessage) {
    numEventsProduced.addAndGet(message.numOfEvents)
    numBatchesProduced.incrementAndGet()
  }

  override def batchConsumed(message: ReceiverMessage) {
    numEventsConsumed.addAndGet(message.numOfEvents)
    numBatchesConsumed.incrementAndGet()
  }

  /**
   * Each counter is read and zeroed atomically, but the four are not read together. A batch
   * produced during this call can have its batch counted in this stat and its events only in the
   * next one.
   */
  def getAndResetQueueStat(): QueueStat = {
    QueueStat(
      eventsProduced = numEventsProduced.getAndSet(0),
      batchesProduced = numBatchesProduced.getAndSet(0),
      eventsConsumed = numEventsConsumed.getAndSet(0),
      batchesConsumed = numBatchesConsumed.getAndSet(0)
    )
  }
}

case class QueueStat(eventsProduced: Long, batchesProduced: Long, eventsConsumed: Long, batchesConsumed: Long)
