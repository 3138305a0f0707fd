/*
 * Keeps one forwarding pipeline per sink id and reconciles that set against each new sink
 * configuration. The directory holds its map under a lock on the map itself. Configure drops
 * pipelines whose ids vanished, builds missing ones through the supplied factory, and hands
 * changed sink definitions to the existing pipeline. Each SinkPipeline feeds a buffering processor
 * into a queue processor that drains a persistent, disk-backed queue kept in a per-sink
 * subdirectory. Lazy members build the queue and processor on first use, and the owner calls
 * initialize and start. DevNullSinkPipeline instead wires the buffer into a discarding stage.
 */
package com.quavenor.collector.blade.forwarding

import java.io.File

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.input.{MessageForForwarderWithPosition, MessageForForwarderWithPositionSerializer, MessagePileForForwarderWithPosition}
import com.quavenor.collector.processor.QueueProcessor
import com.quavenor.interchange.types.DataForwardSinkId
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{DevNull, Pipeline}
import com.quavenor.util.queue.PersistentDataQueue
import com.quavenor.util.sugar.ByteConstants
import com.quavenor.util.time.TimeConstants._

import scala.collection.mutable

/**
 * The factory builds a pipeline from a sink and the shared cache directory. onConfigureListener
 * receives each requested sink set inside the lock, before any pipeline is removed or created.
 */
class SinkPipelineDirectory[T](factory: (Sink, File) => SinkPipeline[T, _ <: Sink], sinkCacheDir: File, onConfigureListener: (Set[Sink]) => Unit) extends Logging {
  case class PipelineWrapper(sink: Sink, pipeline: SinkPipeline[T, _ <: Sink])

  /**
   * Keyed by sink id; every read and write holds this map's monitor.
   */
  private val pipelines = new mutable.HashMap[Long, PipelineWrapper]

  def configure(sinks: Set[Sink]) {
    info(s"Configuring sinks ${sinks.map(_.id).mkString(",")}")
    pipelines synchronized {
      onConfigureListener(sinks)
      removeOldSinks(sinks)
      sinks foreach { sink =>
        try {
          // The factory runs only for an unseen id. A freshly built wrapper already holds this
          // sink, so it skips the update branch below.
          val existingSink = pipelines.getOrElseUpdate(sink.id, {
            info(s"Creating pipeline for sink ${sink.id}")
            PipelineWrapper(sink, factory(sink, sinkCacheDir))
          })
          if (existingSink.sink != sink) {
            info(s"Updating sink ${sink.id}")
            // The cast is needed because the wrapper only knows an existential sink subtype, so
            // reconfigure cannot otherwise accept a plain Sink.
            existingSink.pipeline.asInstanceOf[SinkPipeline[T, Sink]].reconfigure(sink)
            pipelines(sink.id) = PipelineWrapper(sink, existingSink.pipeline)
          }
        } catch {
          // A failure for one sink is logged, and the loop goes on to configure the remaining
          // sinks.
          case e: Exception =>
            warn(e, s"Error configuring sink ${sink.id}. Skipping")
        }
      }
    }
  }

  private def removeOldSinks(newSinks: Set[Sink]) {
    val newSinkIds = newSinks.map(_.id)
    pipelines.keys foreach { key =>
      if (!newSinkIds.contains(key)) {
        info(s"Removing sink $key")
        val pipelineWrapperOpt = pipelines.remove(key)
        // markDeleted stops the removed pipeline's buffer, processor and queue.
        pipelineWrapperOpt.map(_.pipeline).foreach(_.markDeleted)
      }
    }
  }

  /**
   * Throws NoSuchElementException for an id that is not configured.
   */
  def pipelineFor(sinkId: Long): Pipeline[T] = pipelines.synchronized {
    pipelines(sinkId).pipeline
  }

  def sinks: Iterable[Sink] = pipelines.synchronized {
    pipelines.values.map(_.sink)
  }
}

abstract class SinkPipeline[T, S <: Sink](initialSink: S, sinkCacheDir: File, sinkType: String = "debug", val shouldOnlyForwardToSink: Boolean = false, maxTimeToUploadMs: Long = 30.secondsAsMs) extends Pipeline[T]
        with Logging
        with DynamicProperties {

  import ByteConstants._

  /**
   * Atomic so that reconfigure can swap the sink while other threads read it through sink and
   * sinkId.
   */
  protected val sinkRef = new java.util.concurrent.atomic.AtomicReference[S](initialSink)

  def sink: S = sinkRef.get()
  def sinkId = DataForwardSinkId(sink.id)

  private lazy val sinkCacheSubdir = new File(sinkCacheDir, sinkId.toString)

  def start() {
    queue.start()
    queueProcessor.start()
  }

  private lazy val queue = createSinkQueue

  lazy protected val buffer = new ForwardedMessageBufferingProcessor(
    dynamicLongProperty("forwarding." + sinkType + ".maxTimeToUploadMs", maxTimeToUploadMs).get,
    dynamicIntProperty("forwarding." + sinkType + ".maxUploadSizeBytes", 1 * MegaByte.toInt).get,
    dynamicIntProperty("forwarding." + sinkType + ".queueCapacity", 10000).get,
    sinkType
  )

  lazy val queueProcessor = new QueueProcessor(
    "sink-" + sinkId,
    queue
  )

  def initialize() {
    info("Starting a " + sinkType.toUpperCase + " Forwarding Pipeline: SinkID " + sinkId + " .")

    connect(buffer, queueProcessor)
  }

  /**
   * Only a sink's settings may change. A different id throws, and the current sink stays in place.
   */
  def reconfigure(newSink: S) {
    if (newSink.id != sink.id) {
      throw new IllegalArgumentException("SinkID is immutable and shouldn't be tried to change!")
    }
    sinkRef.set(newSink)
  }

  private def createSinkQueue() =
    new PersistentDataQueue[MessagePileForForwarderWithPosition](
      dynamicIntProperty("queue." + sinkType + ".max.memory.bytes", dynamicIntProperty("queue." + sinkType + ".max.memory.mb", 8).get * MegaByte.toInt).get,
      dynamicLongProperty("queue." + sinkType + ".max.disk.mb", 500).get * MegaByte,
      None,
      sinkCacheSubdir,
      sinkType + "SinkQueue",
      MessageForForwarderWithPositionSerializer.pileSerializer
    )

  def markDeleted() = stop()

  /**
   * Stops in data-flow order: first the buffer, then the queue processor, then the queue.
   */
  override def stop() {
    buffer.stop()
    queueProcessor.stop()
    queue.stop()
  }
}

class DevNullSinkPipeline(initialSink: DevNullSink = DevNullSink(), sinkCacheDir: File = new File(""), shouldOnlyForwardToSink: Boolean = false)
  extends SinkPipeline[MessageForForwarderWithPosition, Sink](initialSink, sinkCacheDir, "DevNull", shouldOnlyForwardToSink) {
  info("Starting DevNullSinkPipeline")

  val devNull = new DevNull[MessagePileForForwarderWithPosition]()
  connect(buffer, devNull)
}
