/*
 * Drives CommonsHTTPTransmitter against a JDK HttpServer on a loopback port. One outbound frame
 * must arrive as a zstd-compressed request body, carrying the collector's credential headers and
 * its uncompressed length. The frame in the server's answer must reach the Consumer attached
 * through TransmitterReceiver. Blocking queues carry both results from the server and receiver
 * threads back to the test thread.
 */
package com.quavenor.scala.collector

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataOutputStream}
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.github.luben.zstd.ZstdInputStream
import com.quavenor.collector.ReceiverUrls
import com.quavenor.collector.auth.{CollectorRegistrationManager, LocalCollectorCredentials, LocalCollectorCredentialsStore}
import com.quavenor.collector.canonical.CollectorCredentials
import com.sun.net.httpserver.{Headers, HttpServer}
import org.apache.commons.io.IOUtils
import org.digitalresearch.avrox.messaging.{Consumer, MessagingContext, TransmitterReceiver}
import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertEquals}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class CommonsHTTPTransmitterTest {
  @Test def postsTheFrameAndHandsTheAnswersFramesToTheReceiver(): Unit = {
    val requests = new LinkedBlockingQueue[(String, Headers, Array[Byte])]()
    val answerFrame = "inbound frame".getBytes(UTF_8)
    // Port 0 lets the OS pick a free port, which currentBaseUrl reads back.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      requests.add((exchange.getRequestURI.getPath, exchange.getRequestHeaders, IOUtils.toByteArray(exchange.getRequestBody)))
      val answer = new ByteArrayOutputStream()
      // The answer is a 4-byte length, the frame, then a zero length: 4 + 13 + 4 = 21 bytes for
      // "inbound frame".
      val out = new DataOutputStream(answer)
      out.writeInt(answerFrame.length)
      out.write(answerFrame)
      out.writeInt(0)
      exchange.sendResponseHeaders(200, answer.size)
      exchange.getResponseBody.write(answer.toByteArray)
      exchange.close()
    })
    server.start()
    try {
      val urls = new ReceiverUrls {
        // The base URL is fixed to the local server; revert and change are no-ops, so it cannot
        // move.
        def currentBaseUrl = s"http://127.0.0.1:${server.getAddress.getPort}"
        def revertToBootstrapUrls(): Unit = ()
        def changeReceiverUrl(receiverUrl: String): Unit = ()
      }
      val store = new LocalCollectorCredentialsStore {
        // Whatever alias is asked for, the same id and key come back, and the headers are checked
        // against these.
        def load(alias: String) = Some(LocalCollectorCredentials(alias, CollectorCredentials("collector-7", "secret-7")))
        def delete(alias: String): Unit = ()
        def store(creds: LocalCollectorCredentials): Unit = ()
      }
      val transmitter = new CommonsHTTPTransmitter(urls, new CollectorRegistrationManager(urls, store, null), null, true, false)
      val received = new LinkedBlockingQueue[Array[Byte]]()
      new TransmitterReceiver(new Consumer {
        // Copies only position to limit of the backing array, so an offset buffer yields exactly
        // its frame.
        def consume(buffers: util.List[ByteBuffer]): Unit = buffers.asScala.foreach(b => received.add(util.Arrays.copyOfRange(b.array, b.position, b.limit)))
      }, transmitter)

      val frame = "outbound frame, outbound frame, outbound frame".getBytes(UTF_8)
      transmitter.writeBuffers(new MessagingContext, util.Collections.singletonList(ByteBuffer.wrap(frame)))
      transmitter.stop()

      // A 5 s timeout leaves null, which fails the tuple match.
      val (path, headers, body) = requests.poll(5, TimeUnit.SECONDS)
      assertEquals("/receiver/v1/collector", path)
      assertEquals("collector-7", headers.getFirst("Collector-Id"))
      assertEquals("secret-7", headers.getFirst("Collector-Key"))
      assertEquals(CollectorRegistrationManager.JvmId, headers.getFirst("Collector-JvmId"))
      assertEquals("zstd", headers.getFirst("Content-Encoding"))
      // The header carries the uncompressed size, 46 bytes for this frame.
      assertEquals(frame.length.toString, headers.getFirst(ApacheHttpClient.preEncodingContentLengthHeader))
      assertArrayEquals(frame, IOUtils.toByteArray(new ZstdInputStream(new ByteArrayInputStream(body))))
      assertArrayEquals(answerFrame, received.poll(5, TimeUnit.SECONDS))
    } finally server.stop(0)
  }
}
