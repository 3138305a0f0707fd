/*
 * Gathers incoming message groups into Avro piles, and tracks per-input message counts and
 * control-message input ids alongside each pile. process adds messages under the instance lock.
 * Once the count or payload-size limit is reached, it calls swap, which snapshots the pile with
 * its counts and ids and resets all four pieces of state together. The swapped result goes to
 * processSwapped outside the lock, and processSwappedImpl sends it only if it holds messages. The
 * two subclasses differ in the property sources they read for their limits and window.
 */
package com.quavenor.collector.processor

import java.util.UUID

import com.quavenor.collector.input.MessageGroup
import com.quavenor.collector.audit.MessageAuditAndCounting
import com.quavenor.collector.{CollectorMessagePileInfo, CollectorProperties}
import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMessagePile}
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData.Array

import scala.collection.mutable
import com.quavenor.collector.input.processor.CounterProcessor.isControlMessage

import scala.collection.mutable.ListBuffer

trait MessagePiler extends ControlledFlushableProcessor[MessageGroup, CollectorMessagePileInfo, CollectorMessagePileInfo] {

  val flushInterval: Long
  def maxMessageCount(): Int
  def maxMessagesSize(): Long
  val pileVersionId: Long
  val flushGracePeriod: Long
  val threadName: String

  /**
   * Synchronizes on the instance itself, so process and swap exclude each other and any other code
   * that locks this object.
   */
  private val lock = this

  private var currentPile: CollectorMessagePile = null
  private val messageCounting = mutable.Map[UUID, Long]().withDefaultValue(0)
  private val controlIds = ListBuffer[UUID]()
  private var messagesSize = 0

  override def process(messageGroup: MessageGroup): Unit = {
    val swappedOpt = lock.synchronized {
      if (currentPile == null) currentPile = createPile
      messageGroup.messages.foreach { message =>
        // Control messages add nothing to the pile or to the size; only their input id is kept for
        // the audit.
        if (isControlMessage(message)) {
          message.position.foreach { pos =>
            pos.inputUuidOpt.foreach(uuid => controlIds.append(uuid))
          }
        } else {
          messagesSize += message.message.getPayloadSize
          currentPile.getMessages.add(message.message)
          message.position.foreach { pos =>
            pos.inputUuidOpt.foreach(uuid => messageCounting.update(uuid, messageCounting(uuid) + 1))
          }
        }
      }

      // Limits are checked only after the whole group is added, so a pile can overshoot: with a
      // limit of 1000 and 998 messages already piled, a group of three leaves 1001 before the
      // swap.
      if (currentPile.getMessages.size() >= maxMessageCount || messagesSize >= maxMessagesSize) {
        swap()
      } else {
        None
      }
    }

    // Called after the lock is released, so handling of the swapped pile does not hold the lock.
    swappedOpt.foreach(processSwapped)
  }

  protected def swap(): Option[CollectorMessagePileInfo] = {
    lock.synchronized {
      if (currentPile == null) currentPile = createPile
      // An empty pile yields None and keeps any collected control ids, so they travel with the
      // next pile that has messages.
      if (currentPile.getMessages.isEmpty) {
        None
      } else {
        // Copies the mutable map and buffer into immutable collections before they are cleared
        // below.
        val swapped = CollectorMessagePileInfo(currentPile,
          MessageAuditAndCounting(Map(messageCounting.toSeq: _*), List(controlIds.toSeq: _*)))
        currentPile = createPile
        messagesSize = 0
        messageCounting.clear()
        controlIds.clear()
        Some(swapped)
      }
    }
  }

  override protected def processSwappedImpl(swapped: CollectorMessagePileInfo): Unit = {
    if (!swapped.pile.getMessages.isEmpty) {
      send(swapped)
    }
  }

  def createPile(): CollectorMessagePile = {
    val pile = new CollectorMessagePile
    pile.setPileId(pileVersionId)
    // The Avro array is created with an initial capacity of maxMessageCount, which sizes it but
    // does not limit additions.
    pile.setMessages(new Array[CollectorMessage](maxMessageCount, Schema.createArray(CollectorMessage.SCHEMA$)))
    pile
  }
}

object LogMessagePiler {
  val PileVersionId: Long = 2
  val DefaultMaxMessageCountPerPile = 1000
  val DefaultMaxMessageSizePerPile = 1024 * 1024 // 1 MB
  val DefaultWindowSizeMillis = 1000
}

class LogMessagePiler extends MessagePiler {
  override val flushInterval = CollectorProperties.LogMessagePilerWindowSizeMillis.get
  override val maxMessageCount = CollectorProperties.LogMessagePilerMaxMessageCount.get
  override val maxMessagesSize = CollectorProperties.LogMessagePilerMaxMessagesSize.get
  val pileVersionId = LogMessagePiler.PileVersionId
  val flushGracePeriod: Long = 100L
  val threadName: String = "LogMessagePiler"
}

object MetricsMessagePiler {
  val PileVersionId: Long = 2
  val DefaultMaxMessageCountPerPile = 1000
  val DefaultMaxMessageSizePerPile = 1024 * 1024 // 1 MB
  val DefaultWindowSizeMillis = 200
}

class MetricsMessagePiler extends MessagePiler {
  override val flushInterval = CollectorProperties.MetricsMessagePilerWindowSizeMillis.get
  /**
   * Declared as methods, so the metrics limits are read from the properties on every call, whereas
   * LogMessagePiler reads them once at construction.
   */
  override def maxMessageCount(): Int = CollectorProperties.MetricsMessagePilerMaxMessageCount.get
  override def maxMessagesSize(): Long = CollectorProperties.MetricsMessagePilerMaxMessagesSize.get
  val pileVersionId = MetricsMessagePiler.PileVersionId
  val flushGracePeriod: Long = 100L
  val threadName: String = "MetricsMessagePiler"
}
