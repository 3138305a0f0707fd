// Stand-in for the avrox library's receiving side (not served by any registry): decodes the frames in the given
// buffers (layout in SpecificProducer) and calls, for each, the handler registered for the frame's protocol.
package org.digitalresearch.avrox.messaging

import java.nio.ByteBuffer
import java.util

import org.apache.avro.AvroRuntimeException
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.io.DecoderFactory
import org.apache.avro.ipc.MD5
import org.apache.avro.util.ByteBufferInputStream

class SpecificConsumer(protocolRegistry: ProtocolRegistry) extends Consumer {
  def consume(buffers: util.List[ByteBuffer]): Unit = {
    val in = DecoderFactory.get().binaryDecoder(new ByteBufferInputStream(buffers), null)
    while (!in.isEnd) {
      in.readInt() // wire version
      GenericDatumReader.skip(Meta.SCHEMA, in)
      val md5 = new MD5()
      in.readFixed(md5.bytes())
      val name = in.readString()
      val responder = protocolRegistry.responder(md5).getOrElse(
        throw new AvroRuntimeException(s"No handler registered for the protocol of message '$name'"))
      val message = responder.getLocal.getMessages.get(name)
      responder.respond(message, responder.readRequest(message.getRequest, message.getRequest, in))
    }
  }
}
