/*
 * Round-trips calls of the collector protocol interfaces through the avrox messaging layer without
 * a network. roundTrip collects the frames a generated client hands its transmitter, then feeds
 * them to a consumer whose registered handler is a proxy that records each method name and its
 * arguments. The tests compare the recorded calls with the calls made.
 */
package com.quavenor.interchange.collector.v1

import java.lang.reflect.{InvocationHandler, Proxy}
import java.nio.ByteBuffer
import java.util

import org.digitalresearch.avrox.messaging._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ProtocolFrameTest {
  /** Frames a client of `iface` hands to its transmitter, with the calls a registered handler receives from them. */
  private def roundTrip[T](iface: Class[T])(call: T => Unit): Seq[(String, Seq[AnyRef])] = {
    // Frames from every call in `call` pile up here and are consumed together afterwards, so the
    // recorded calls keep their order.
    val frames = new util.ArrayList[ByteBuffer]()
    val transmitter = new Transmitter {
      def start(): Unit = ()
      def stop(): Unit = ()
      def writeBuffers(context: MessagingContext, buffers: util.List[ByteBuffer]): Unit = frames.addAll(buffers)
    }
    call(SpecificProducer.getClient(iface, new LocalProtocolRegistry, transmitter))

    val calls = new util.ArrayList[(String, Seq[AnyRef])]()
    // The JDK passes null args for a method with no parameters, so hello records Nil. The handler
    // returns null for every method.
    val recorder: InvocationHandler = (_, method, args) => { calls.add(method.getName -> Option(args).map(_.toSeq).getOrElse(Nil)); null }
    val registry = new LocalProtocolRegistry
    // The proxy is registered under iface so that the consumer dispatches each decoded call to it.
    registry.register(iface, Proxy.newProxyInstance(iface.getClassLoader, Array[Class[_]](iface), recorder).asInstanceOf[T])
    new SpecificConsumer(registry).consume(frames)
    calls.asScala.toSeq
  }

  /**
   * A def, so each use builds a new instance, and equality checks depend on the class's value
   * equality.
   */
  private def blade = new BladeConfiguration(42L, "local file", 1, List(new KVPair("pathExpression", "/var/log/*.log")).asJava)

  @Test def outboundCallDecodesIntoTheSameCall(): Unit = {
    val heartbeat = new CollectorHeartbeat(7L, "Online", 1000L, List(new BladeIdWithHeartbeatStatus(42L, "running", 999L)).asJava)
    val calls = roundTrip(classOf[OutboundCollectorProtocol]) { client =>
      client.hello()
      client.sendHeartbeat(heartbeat)
      client.reportQuotaUsage(3L, 1024L, 2, true)
      client.upgradeStatus(3, "19.1", "failed")
    }
    // The arguments arrive as AnyRef, so the expected values are boxed to Long, Integer and
    // Boolean.
    assertEquals(Seq("hello" -> Nil, "sendHeartbeat" -> Seq(heartbeat), "reportQuotaUsage" -> Seq[AnyRef](3L: java.lang.Long, 1024L: java.lang.Long, 2: Integer, true: java.lang.Boolean)),
      calls.take(3))
    // Compared through toString, so the check holds whatever CharSequence type the decoded strings
    // have.
    assertEquals(("upgradeStatus", Seq("3", "19.1", "failed")), calls(3)._1 -> calls(3)._2.map(_.toString))
  }

  @Test def inboundBladesDecodeIntoTheirGeneratedClass(): Unit = {
    val calls = roundTrip(classOf[InboundCollectorProtocol])(_.configureBlades(List(blade).asJava))
    assertEquals(Seq("configureBlades" -> Seq(List(blade).asJava)), calls)
    // The list element must decode as the generated BladeConfiguration class itself.
    assertEquals(classOf[BladeConfiguration], calls.head._2.head.asInstanceOf[util.List[_]].get(0).getClass)
  }

  @Test def bladeConfigurationRoundTripsThroughItsEncoder(): Unit =
    assertEquals(blade, BladeConfiguration.fromByteBuffer(blade.toByteBuffer))
}
