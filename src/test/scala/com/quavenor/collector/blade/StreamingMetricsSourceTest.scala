package com.quavenor.collector.blade

import java.io.File
import java.net.{DatagramPacket, DatagramSocket, InetAddress, Socket}
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.receiver.metrics.{DatapointSerializer, MetricDatapoint}
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.util.Try

/** One collector run hosts a TCP and a UDP streaming metrics source of each format. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StreamingMetricsSourceTest {
  private val formats = Seq("Graphite", "Carbon2", "Prometheus")
  /**
   * Six ports, one for each (format, protocol) pair, e.g. ("Graphite", "UDP").
   */
  private val ports: Map[(String, String), Int] =
    (for (f <- formats; p <- Seq("TCP", "UDP")) yield (f, p) -> CollectorRun.freePort()).toMap
  private val categories = new java.util.concurrent.ConcurrentHashMap[String, String]()
  private var run: CollectorRun = _

  @BeforeAll def start(): Unit = {
    val sources = ports.map { case ((f, p), port) =>
      // The source name is "<format>-<protocol>", e.g. "Graphite-TCP".
      s"""{"sourceType":"StreamingMetrics","name":"$f-$p","contentType":"$f","protocol":"$p","port":$port,"category":"metrics/$f"}"""
    }
    run = new CollectorRun(s"""{"api.version":"v1","sources":[${sources.mkString(",")}]}""")
    run.standIn.onMessage = (m, line) => categories.put(line, String.valueOf(m.getCategory))
    run.start()
  }

  @AfterAll def close(): Unit = run.close()

  /** Sends the TCP lines on one connection and the UDP lines in one datagram, once both listen. */
  private def send(format: String, tcpLines: Seq[String], udpLines: Seq[String]): Unit = {
    val (tcpPort, udpPort) = (ports((format, "TCP")), ports((format, "UDP")))
    // A source is taken to be listening when a TCP connect succeeds and binding its UDP port fails
    // because the source already holds it.
    run.awaitThat(s"the $format listeners")(Try(new Socket(InetAddress.getLoopbackAddress, tcpPort).close()).isSuccess &&
      Try(new DatagramSocket(udpPort).close()).isFailure)
    val socket = new Socket(InetAddress.getLoopbackAddress, tcpPort)
    // The trailing newline ends the last line too: Seq("a", "b") is sent as "a\nb\n".
    try { socket.getOutputStream.write(tcpLines.mkString("", "\n", "\n").getBytes(UTF_8)); socket.getOutputStream.flush() }
    finally socket.close()
    // UDP lines are joined without a trailing newline and sent as one datagram.
    val bytes = udpLines.mkString("\n").getBytes(UTF_8)
    val udp = new DatagramSocket()
    try udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress, udpPort)) finally udp.close()
  }

  /** Waits for datapoints with these keys (by `key`) and returns them; keys seen twice fail. */
  private def await(format: String, keys: Set[String])(key: MetricDatapoint => String): Map[String, MetricDatapoint] = {
    // Lines that are not datapoint JSON are skipped, and only datapoints whose key is in keys are
    // kept, each paired with its raw line.
    def points(lines: Seq[String]) = lines.flatMap(l => Try(DatapointSerializer.metricFromJson(l)).toOption.map(_ -> l))
      .filter(p => keys(key(p._1)))
    // Waits until the set of keys seen equals keys, then uses the datapoints from the lines that
    // wait returned.
    val found = points(run.await(s"the $format datapoints")(l => points(l).map(p => key(p._1)).toSet == keys))
    // A key received twice yields one more entry than keys.size, so this catches duplicates.
    assertEquals(keys.size, found.size, found.mkString(", "))
    found.foreach { case (_, line) => assertEquals(s"metrics/$format", categories.get(line)) }
    found.map { case (p, _) => key(p) -> p }.toMap
  }

  /** Each malformed line was dropped by the input, which reports it once as an exception of the event. */
  private def assertDropped(input: String, count: Int): Unit = {
    val log = FileUtils.readFileToString(new File(run.home, "logs/collector.log"), UTF_8)
    // Each dropped line adds one "<input> - Received event: Exception" entry to the collector log.
    assertEquals(count, log.linesIterator.count(_.contains(s"$input - Received event: Exception")))
  }

  @Test def graphiteLines(): Unit = {
    val before = System.currentTimeMillis
    // The seconds timestamp 1510960875 becomes 1510960875000 ms, while 1510960876000 is kept as it
    // stands. gr.tcp.bad has a non-numeric value and gr.udp.bad has no value; with the blank line
    // they make the three drops.
    send("Graphite", Seq("gr.tcp.cpu 42.5 1510960875", "gr.tcp.bad notanumber 1510960875", "gr.tcp.mem 7 1510960876000"),
      Seq("gr.udp.cpu 1.5 1510960875", "gr.udp.bad", "", "gr.udp.mem 2"))
    val dps = await("Graphite", Set("gr.tcp.cpu", "gr.tcp.mem", "gr.udp.cpu", "gr.udp.mem"))(_.name)
    assertEquals(MetricDatapoint(1510960875000L, Some(42.5), "", "gr.tcp.cpu", Map.empty, Map.empty), dps("gr.tcp.cpu"))
    assertEquals(1510960876000L, dps("gr.tcp.mem").timestamp)
    assertEquals(Some(1.5), dps("gr.udp.cpu").average)
    // no timestamp: the time of receipt
    assertTrue(dps("gr.udp.mem").timestamp >= before && dps("gr.udp.mem").timestamp <= System.currentTimeMillis)
    // a blank line in a datagram is one more malformed line
    assertDropped("GraphiteEventInput", 3)
  }

  @Test def carbon2Lines(): Unit = {
    // Carbon2 puts tags before the double space into dimensions and tags after it into metadata,
    // e.g. unit=ms. c2.bad, with no double space, and "=x", with an empty tag name, are the two
    // drops.
    send("Carbon2", Seq("metric=c2.tcp foo=bar  unit=ms 42 1510960875123", "metric=c2.bad 1 1510960875", "metric=c2.tcp2  3 1510960875"),
      Seq("=x foo=bar  1 1510960875", "metric=c2.udp dc=eu  5 1510960875"))
    // Carbon2 datapoints have no name, so the key is the metric dimension.
    val dps = await("Carbon2", Set("c2.tcp", "c2.tcp2", "c2.udp"))(_.dimensions.getOrElse("metric", ""))
    assertEquals(MetricDatapoint(1510960875123L, Some(42.0), "", "", Map("metric" -> "c2.tcp", "foo" -> "bar"), Map("unit" -> "ms")),
      dps("c2.tcp"))
    assertEquals(MetricDatapoint(1510960875000L, Some(5.0), "", "", Map("metric" -> "c2.udp", "dc" -> "eu"), Map.empty), dps("c2.udp"))
    assertDropped("Carbon2EventInput", 2)
  }

  @Test def prometheusLines(): Unit = {
    // Quoted labels become dimensions and the seconds timestamp 1395066363 becomes 1395066363000
    // ms. The HELP comment and x{a=b}, whose label value is unquoted, are the two drops.
    send("Prometheus", Seq("# HELP http_requests_total The total", """http_requests_total{method="post",code="200"} 1027 1395066363"""),
      Seq("""up{job="node"} 1 1395066363000""", """x{a=b} 1""", "temperature 21.5 1395066364"))
    val dps = await("Prometheus", Set("http_requests_total", "up", "temperature"))(_.name)
    assertEquals(MetricDatapoint(1395066363000L, Some(1027.0), "", "http_requests_total", Map("method" -> "post", "code" -> "200"),
      Map.empty), dps("http_requests_total"))
    assertEquals(Map("job" -> "node"), dps("up").dimensions)
    assertEquals(Some(21.5), dps("temperature").average)
    // a comment line is dropped like a malformed one
    assertDropped("PrometheusEventInput", 2)
  }
}
