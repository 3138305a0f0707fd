// Stand-in for the avrox library's messaging transport (not served by any registry): the transmitter,
// receiver and consumer contracts, the per-frame context and the frame's meta map.
package org.digitalresearch.avrox.messaging

import java.nio.ByteBuffer
import java.util

import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter

/** Sends frames (see SpecificProducer for their layout) to the other side. */
trait Transmitter {
  def start(): Unit
  def stop(): Unit
  def writeBuffers(context: MessagingContext, buffers: util.List[ByteBuffer]): Unit
}

/** A transmitter whose answers may carry frames for the other direction; it hands them to this receiver. */
trait ReceiverPiggybackTransmitter extends Transmitter {
  var responseMessageReceiver: Receiver = null
}

/** Takes the frames that arrive. */
trait Receiver {
  def dispatch(buffers: util.List[ByteBuffer]): Unit
  def stop(): Unit
}

/** Decodes frames and acts on them (see SpecificConsumer). */
trait Consumer {
  def consume(buffers: util.List[ByteBuffer]): Unit
}

/** Receives the frames a transmitter's answers carry (it registers itself with that transmitter) and passes them to a consumer. */
class TransmitterReceiver(frameConsumer: Consumer, transmitter: ReceiverPiggybackTransmitter) extends Receiver {
  Option(transmitter).foreach(_.responseMessageReceiver = this)

  def consumer: Consumer = frameConsumer
  def dispatch(buffers: util.List[ByteBuffer]): Unit = consumer.consume(buffers)
  def stop(): Unit = ()
}

/** Per-frame context: the meta map that travels with the frame (the transmitter may turn entries into headers). */
class MessagingContext {
  private val meta = new util.HashMap[CharSequence, ByteBuffer]()
  def getMessageMeta(): util.Map[CharSequence, ByteBuffer] = meta
}

object Meta {
  val SCHEMA: Schema = Schema.createMap(Schema.create(Schema.Type.BYTES))

  object MetaWriter {
    private val writer = new GenericDatumWriter[util.Map[CharSequence, ByteBuffer]](SCHEMA)
    def get(): GenericDatumWriter[util.Map[CharSequence, ByteBuffer]] = writer
  }
}
