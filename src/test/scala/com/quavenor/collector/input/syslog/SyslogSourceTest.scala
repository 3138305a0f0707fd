/*
 * Tests Syslog sources in one CollectorRun shared by all tests. It is started once in start and
 * closed in close, which PER_CLASS allows as instance methods. The run's standIn hands each
 * message to onMessage, which records the line with its host, category and name, and metadataOf
 * returns the records for one line. Each test first probes its port until the listener holds it,
 * then sends.
 */
package com.quavenor.collector.input.syslog

import java.io.OutputStreamWriter
import java.net.{DatagramPacket, DatagramSocket, InetAddress, Socket}
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.testkit.CollectorRun
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.util.Try

/** One collector run hosts a UDP and a TCP syslog source; the UDP read buffer is set to 64 bytes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SyslogSourceTest {
  /**
   * Ports are picked before the run is built and are written into the sources JSON.
   */
  private val udpPort = CollectorRun.freePort()
  private val tcpPort = CollectorRun.freePort()
  /**
   * A copy-on-write list, so onMessage can add from another thread while a test reads it.
   */
  private val received = new java.util.concurrent.CopyOnWriteArrayList[(String, String, String, String)]()
  private var run: CollectorRun = _

  @BeforeAll def start(): Unit = {
    run = new CollectorRun(
      s"""{"api.version":"v1","sources":[
         |{"sourceType":"Syslog","name":"udp-syslog","protocol":"UDP","port":$udpPort,"category":"net/udp","hostName":"edge-1"},
         |{"sourceType":"Syslog","name":"tcp-syslog","protocol":"TCP","port":$tcpPort,"category":"net/tcp"}]}""".stripMargin,
      collectorProperties = Map("collector.syslog.udp.readBufferSize" -> "64"))
    run.standIn.onMessage = (m, line) =>
      received.add((line, String.valueOf(m.getHost), String.valueOf(m.getCategory), String.valueOf(m.getName)))
    run.start()
  }

  @AfterAll def close(): Unit = run.close()

  /**
   * Takes a snapshot and filters by exact line, so a line received twice would show as two tuples.
   */
  private def metadataOf(line: String) = received.toArray(Array.empty[(String, String, String, String)]).filter(_._1 == line)
    .map(r => (r._2, r._3, r._4)).toSeq

  @Test def udpDatagramsArriveAsMessagesWithTheSourceHostAndCategoryAndLongOnesAreCut(): Unit = {
    // the collector holds the port once a bind of it here fails
    run.awaitThat("the UDP listener")(Try(new DatagramSocket(udpPort).close()).isFailure)
    val long = "<13>" + "x" * 100
    val socket = new DatagramSocket()
    try Seq("<34>udp one", "<13>udp two", long).foreach { m =>
      val bytes = m.getBytes(UTF_8)
      socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress, udpPort))
    } finally socket.close()

    // The long datagram is 104 bytes. With the 64-byte buffer only its first 64 characters arrive,
    // and the full line must not.
    val cut = long.take(64)
    val lines = run.await("the UDP messages")(l => Seq("<34>udp one", "<13>udp two", cut).forall(l.contains))
    assertFalse(lines.contains(long))
    // from this machine: the source's host name; the facility names the message
    assertEquals(Seq(("edge-1", "net/udp", "security/authorization messages")), metadataOf("<34>udp one"))
    assertEquals(Seq(("edge-1", "net/udp", "user-level messages")), metadataOf(cut))
  }

  @Test def tcpLinesOfOneConnectionArriveAsSeparateMessages(): Unit = {
    // Connects and closes until the listener accepts.
    run.awaitThat("the TCP listener")(Try(new Socket(InetAddress.getLoopbackAddress, tcpPort).close()).isSuccess)
    val socket = new Socket(InetAddress.getLoopbackAddress, tcpPort)
    try {
      val out = new OutputStreamWriter(socket.getOutputStream, UTF_8)
      // Three lines on one connection, ending in LF, CRLF and LF, with an empty line between. The
      // empty line yields no message, and tcp three carries no priority.
      out.write("<34>tcp one\n<13>tcp two\r\n\ntcp three\n")
      out.flush()
      run.await("the TCP messages")(l => Seq("<34>tcp one", "<13>tcp two", "tcp three").forall(l.contains))
    } finally socket.close()
    // no source host name: the name of this machine
    val host = InetAddress.getLocalHost.getHostName
    assertEquals(Seq((host, "net/tcp", "security/authorization messages")), metadataOf("<34>tcp one"))
    assertEquals(Seq((host, "net/tcp", "syslog")), metadataOf("tcp three"))
    // Exactly three messages for the TCP category, so neither the empty line nor the probe
    // connections added any.
    assertEquals(3, received.toArray.count(_.asInstanceOf[(String, String, String, String)]._3 == "net/tcp"))
  }
}
