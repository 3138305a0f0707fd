// Stand-in for the avrox library's producer (not served by any registry): a client for a generated Avro protocol
// interface; each call becomes one frame handed to a Transmitter. Frame: int wire version, meta map (bytes values),
// 16-byte MD5 of the protocol, message name, then the message's parameters in Avro binary.
package org.digitalresearch.avrox.messaging

import java.io.ByteArrayOutputStream
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.ByteBuffer
import java.util.Collections

import org.apache.avro.io.EncoderFactory
import org.apache.avro.specific.{SpecificData, SpecificDatumWriter}

object SpecificProducer {
  val WireFormatVersion = 1

  def getClient[T](iface: Class[T], protocolRegistry: ProtocolRegistry, transmitter: Transmitter): T = {
    val protocol = protocolRegistry.protocol(iface)
    val md5 = protocol.getMD5
    val handler = new InvocationHandler {
      def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef =
        if (method.getDeclaringClass == classOf[Object]) method.invoke(this, Option(args).getOrElse(Array.empty[AnyRef]): _*)
        else {
          val message = protocol.getMessages.get(method.getName)
          val out = new ByteArrayOutputStream()
          val encoder = EncoderFactory.get().directBinaryEncoder(out, null)
          val context = new MessagingContext
          encoder.writeInt(WireFormatVersion)
          Meta.MetaWriter.get().write(context.getMessageMeta(), encoder)
          encoder.writeFixed(md5)
          encoder.writeString(message.getName)
          val params = message.getRequest.getFields
          for (i <- 0 until params.size())
            new SpecificDatumWriter[AnyRef](params.get(i).schema(), SpecificData.get()).write(args(i), encoder)
          transmitter.writeBuffers(context, Collections.singletonList(ByteBuffer.wrap(out.toByteArray)))
          null
        }
    }
    Proxy.newProxyInstance(iface.getClassLoader, Array[Class[_]](iface), handler).asInstanceOf[T]
  }
}
