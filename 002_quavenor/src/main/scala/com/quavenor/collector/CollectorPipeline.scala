/*
 * Runs message groups through a fixed chain: validation, piling, pile aggregation, then a last
 * stage that puts each message on a shared queue. The trait holds start, stop and timer switching
 * for the piler and aggregator. Each of the two classes wires the same chain for log or metrics
 * messages, with its own piler and aggregator.
 */
package com.quavenor.collector

import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.collector.input.MessageGroup
import com.quavenor.collector.processor._
import com.quavenor.util.pipeline.{Wire, Processor, Pipeline}
import com.quavenor.util.queue.LooseBlockingDataQueue
import org.digitalresearch.avrox.messaging.ProtocolRegistry

trait CollectorPipeline {

  val _running = new AtomicBoolean(false)
  val piler: MessagePiler
  val pileAggregator: PileAggregator

  val queue: LooseBlockingDataQueue[ReceiverMessage]

  /**
   * compareAndSet lets only one caller move from stopped to running, so repeated start calls do
   * nothing.
   */
  def start {
    if (_running.compareAndSet(false, true)) {
      piler.start()
      pileAggregator.start()
    }
  }

  def stop {
    if (_running.compareAndSet(true, false)) {
      piler.stop()
      pileAggregator.stop()
    }
  }

  /**
   * Changes the timers of both stages whether or not the pipeline is running.
   */
  def onOrOffLine(on: Boolean) {
    piler.setTimerState(on)
    pileAggregator.setTimerState(on)
  }

  // last stage of the pipeline: hands every message over to the queue
  class QueueProcessor extends Processor[ReceiverMessage, ReceiverMessage] {
    /**
     * Forwards nothing to outs, so the queue is where messages leave the pipeline.
     */
    def process(in: Wire[ReceiverMessage], receiverMessage: ReceiverMessage, outs: Seq[Wire[ReceiverMessage]]) {
      queue.put(receiverMessage)
    }
  }

  val pipeline: Pipeline[MessageGroup]

}

class LogCollectorPipeline(_queue: LooseBlockingDataQueue[ReceiverMessage], protocolRegistry: ProtocolRegistry)
  extends CollectorPipeline {

  override val queue = _queue
  override val piler = new LogMessagePiler()
  override val pileAggregator = new LogPileAggregator(protocolRegistry)

  override val pipeline = new Pipeline[MessageGroup]

  pipeline.connect(new MessageValidator, piler)
  pipeline.connect(piler, pileAggregator)
  pipeline.connect(pileAggregator, new QueueProcessor)

}

class MetricsCollectorPipeline(_queue: LooseBlockingDataQueue[ReceiverMessage], protocolRegistry: ProtocolRegistry)
  extends CollectorPipeline {

  override val queue = _queue
  override val piler = new MetricsMessagePiler()
  override val pileAggregator = new MetricsPileAggregator(protocolRegistry)

  override val pipeline = new Pipeline[MessageGroup]

  pipeline.connect(new MessageValidator, piler)
  pipeline.connect(piler, pileAggregator)
  pipeline.connect(pileAggregator, new QueueProcessor)

}
