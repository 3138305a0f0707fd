/*
 * Piles passed to process are gathered under a lock into a pending batch, along with running
 * totals for events, piles, payload bytes, per-id message counts and control ids. When the pile
 * count or the payload total reaches its limit, swap takes a snapshot of the batch and resets the
 * totals. processSwappedImpl then Avro-encodes a header and the pile array, compresses the bytes
 * with Deflate or zstd, and sends the result as a ReceiverMessage. The two concrete aggregators
 * differ only in their limits, thread name and handler string.
 */
package com.quavenor.collector.processor

import java.time.Duration
import java.util.{Collections, UUID}

import com.github.luben.zstd.ZstdOutputStreamNoFinalizer
import com.quavenor.avrox.util.ChoosingDatumWriter
import com.quavenor.collector.audit.MessageAuditAndCounting
import com.quavenor.collector.{CollectorMessagePileInfo, CollectorProperties, ReceiverMessage}
import com.quavenor.interchange.collector.v1.{CollectorMessagePile, OutboundCollectorProtocol}
import com.quavenor.util.Throttler
import com.quavenor.util.metrics.Instrumented
import com.quavenor.util.sugar.ByteConstants._
import com.quavenor.util.time.TimeConstants._
import org.apache.avro.Schema
import org.apache.avro.io.EncoderFactory
import org.apache.avro.ipc.MD5
import org.apache.avro.specific.SpecificData
import org.apache.commons.io.output.ByteArrayOutputStream
import org.digitalresearch.avrox.messaging.{LocalProtocolRegistry, Meta, ProtocolRegistry}
import org.digitalresearch.avrox.util.ListArray

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

trait PileAggregator extends ControlledFlushableProcessor[CollectorMessagePileInfo, ReceiverMessage, CollectorMessagePilesInfo]
  with Instrumented {
  val maxNumberOfPiles: Int
  val flushInterval: Long
  val flushGracePeriod: Long
  val threadName: String
  val maxBatchPayloadSize: Long
  val receiverHandler: String

  /**
   * pile_size records the message count of each incoming pile; pile_queue_depth rises by one per
   * pile in process and falls by the swapped pile count in swap, so it tracks piles still pending.
   */
  private val pileSizes = metrics.histogram("pile_size")
  private val queueDepth = metrics.counter("pile_queue_depth")

  private var piles = new ListArray[CollectorMessagePile](CollectorMessagePile.SCHEMA$)
  /**
   * The 0L default lets process add to an id it has not seen before without checking whether the
   * key exists.
   */
  private val messageCounting = collection.mutable.Map[UUID, Long]().withDefaultValue(0L)
  private val controlIds = new ListBuffer[UUID]()

  private var numOfEvents = 0
  private var numOfPiles = 0
  /**
   * Holds the sum of getPayloadSize over pending messages, which is compared with
   * maxBatchPayloadSize, not the encoded size.
   */
  private var payloadSize = 0

  /**
   * The instance itself is the monitor, so process and swap serialise on the same lock.
   */
  private val lock = this

  protected val logThrottler = new Throttler(Duration.ofMinutes(5))

  private val WIRE_FORMAT_VERSION = 1

  /**
   * The protocol's MD5 is computed once at construction, and the same 16-byte fixed value is
   * written into every batch header.
   */
  val protocol =  SpecificData.get().getProtocol(classOf[OutboundCollectorProtocol])
  val md5 = new MD5()
  md5.bytes(protocol.getMD5)
  val md5bytes = md5.bytes()

  override def process(pileWithInfo: CollectorMessagePileInfo): Unit = {
    pileSizes += pileWithInfo.pile.getMessages.size()
    queueDepth += 1

    // Only the add-and-decide step holds the lock; the Option is consumed after the block exits,
    // so encoding and sending do not block other callers. With maxNumberOfPiles 5, the fifth pile
    // makes numOfPiles 5, which fails the < test and triggers swap.
    lock.synchronized {
      piles.add(pileWithInfo.pile)
      numOfPiles += 1
      numOfEvents += pileWithInfo.pile.getMessages.size()
      payloadSize += pileWithInfo.pile.getMessages.asScala.view.map(m => m.getPayloadSize).sum
      pileWithInfo.messageAuditInfo.messageCounting.foreach {
        case (id, value) =>
          messageCounting.update(id, messageCounting(id) + value)
      }
      // Control ids are appended in arrival order and duplicates are kept.
      controlIds.append(pileWithInfo.messageAuditInfo.controlIds: _*)

      // Swap once either the pile count or the payload size limit is reached
      if (numOfPiles < maxNumberOfPiles && payloadSize < maxBatchPayloadSize) None else swap()
    }.foreach(processSwapped)
  }

  /**
   * Returns None when nothing is pending. The list is replaced rather than cleared because the old
   * instance goes into the result, and the counts and ids are copied into immutable collections
   * before the mutable ones are cleared.
   */
  override protected def swap(): Option[CollectorMessagePilesInfo] = lock.synchronized {
    if (piles.size() > 0) {
      val swapped = piles
      piles = new ListArray[CollectorMessagePile](CollectorMessagePile.SCHEMA$)
      queueDepth -= swapped.size()
      val result = CollectorMessagePilesInfo(swapped, numOfEvents, numOfPiles, payloadSize,
        MessageAuditAndCounting(Map(messageCounting.toSeq: _*), List(controlIds.toSeq: _*)))
      numOfPiles = 0
      payloadSize = 0
      numOfEvents = 0
      messageCounting.clear()
      controlIds.clear()
      Some(result)
    } else None
  }

  override protected def processSwappedImpl(swapped: CollectorMessagePilesInfo): Unit = {
    send(processBatch(swapped.piles, swapped.numOfEvents, swapped.numOfPiles, swapped.payloadSize, swapped.messageAuditInfo))
  }

  private def processBatch(piles: ListArray[CollectorMessagePile], numOfEvents: Int, numOfPiles: Int, payloadSize: Int,
                           messageAuditInfo: MessageAuditAndCounting) = {

    // Writes the whole pile list as a single Avro array of CollectorMessagePile.
    val pileWriter = ChoosingDatumWriter.fastSpecificMigration[ListArray[CollectorMessagePile]](Schema.createArray(CollectorMessagePile.SCHEMA$))

    // Twice the summed payload size is only a starting capacity, and the stream grows past it if
    // needed.
    val encodedStream = new ByteArrayOutputStream(payloadSize * 2)
    val encoder = EncoderFactory.get().directBinaryEncoder(encodedStream, null);

    // Header order is fixed: version int, empty meta map, protocol MD5, handler string, then the
    // pile array; a reader must consume the fields in this order.
    encoder.writeInt(WIRE_FORMAT_VERSION)
    Meta.MetaWriter.get().write(Collections.emptyMap(), encoder)
    encoder.writeFixed(md5bytes)
    encoder.writeString(this.receiverHandler)

    pileWriter.write(piles, encoder)
    encoder.flush()
    // Measured after flush, so the count covers header plus piles before compression.
    val uncompressedSize = encodedStream.size()

    val compressedOutputStream = new ByteArrayOutputStream(uncompressedSize)

    val compressionAlgo = if (!CollectorProperties.ZstdCompressionEnabled.get) {
      "gzip"
    } else {
      "zstd"
    }

    // Deflate is used when the zstd property is off; zstd uses the configured compression level.
    if (!CollectorProperties.ZstdCompressionEnabled.get) {
      // Its own default-level Deflater, which close ends.
      val deflateOutputStream = new java.util.zip.DeflaterOutputStream(compressedOutputStream)
      encodedStream.writeTo(deflateOutputStream)
      deflateOutputStream.close()
    } else {
      val zstdOutputStreamNoFinalizer = new ZstdOutputStreamNoFinalizer(compressedOutputStream, CollectorProperties.ZstdCompressionLevel.get)
      encodedStream.writeTo(zstdOutputStreamNoFinalizer)
      zstdOutputStreamNoFinalizer.flush()
      zstdOutputStreamNoFinalizer.close()
    }

    val compressedPayload = compressedOutputStream.toByteArray()

    logThrottler.throttle {
      debug(s"compression algorithm '$compressionAlgo', uncompressed size '$uncompressedSize', compressed size '${compressedPayload.length}'")
    }

    // uncompressedSize is the encoded byte count, while payloadSize is the summed message payload
    // sizes from the batch.
    ReceiverMessage(compressedPayload, true, numOfPiles, numOfEvents, uncompressedSize, payloadSize, messageAuditInfo)
  }
}

/**
 * Snapshot passed from swap to processSwappedImpl, which holds the detached pile list and the
 * totals that were reset in the aggregator.
 */
case class CollectorMessagePilesInfo(
                                      piles: ListArray[CollectorMessagePile],
                                      numOfEvents: Int,
                                      numOfPiles: Int,
                                      payloadSize: Int,
                                      messageAuditInfo: MessageAuditAndCounting)

object LogPileAggregator {
  val DefaultMaxNumPiles = 5
  val DefaultFlushInterval = 1.secondsAsMs
  val DefaultFlushGracePeriod: Long = 100.milliseconds
  val DefaultMaxBatchPayloadSize = 4.megabytes
}

/**
 * The limits and flush interval come from log-specific properties; publishMessagePiles is written
 * into every batch header.
 */
class LogPileAggregator(protocolRegistry: ProtocolRegistry = new LocalProtocolRegistry()) extends PileAggregator {
  override val maxNumberOfPiles: Int = CollectorProperties.LogPileAggregatorMaxNumberPiles.get
  override val flushInterval: Long = CollectorProperties.LogPileAggregatorFlushIntervalMillis.get
  override val flushGracePeriod = LogPileAggregator.DefaultFlushGracePeriod
  override val threadName = "LogPileAggregator"
  override val maxBatchPayloadSize: Long = CollectorProperties.LogPileAggregatorMaxBatchPayloadSize.get
  override val receiverHandler = "publishMessagePiles"
}

object MetricsPileAggregator {
  val DefaultMaxNumPiles = 10
  val DefaultFlushInterval = 1.secondsAsMs
  val DefaultFlushGracePeriod: Long = 100.milliseconds
  val DefaultMaxBatchPayloadSize = 1.megabyte
}

/**
 * Same as LogPileAggregator but reads the metrics properties and writes publishMetricsPiles into
 * the header.
 */
class MetricsPileAggregator(protocolRegistry: ProtocolRegistry = new LocalProtocolRegistry()) extends PileAggregator {
  override val maxNumberOfPiles: Int = CollectorProperties.MetricsPileAggregatorMaxNumberPiles.get
  override val flushInterval: Long = CollectorProperties.MetricsPileAggregatorFlushIntervalMillis.get
  override val flushGracePeriod = MetricsPileAggregator.DefaultFlushGracePeriod
  override val threadName = "MetricsPileAggregator"
  override val maxBatchPayloadSize: Long = CollectorProperties.MetricsPileAggregatorMaxBatchPayloadSize.get
  override val receiverHandler = "publishMetricsPiles"
}
