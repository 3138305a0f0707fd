/*
 * Sets up a TCP listener that stores each received line, one HTTP server that records every
 * request for both the REST and HCP sinks, and an S3StandIn holding archived objects, then points
 * the collector's four sinks at them. PER_CLASS lifecycle builds these fields once, so the
 * @BeforeAll method can be an instance method and every test shares one collector run. That method
 * forwards batch 1 with all targets up and batch 2 with the HTTP and S3 targets stopped, then
 * restarts them and the collector. Each test first awaits its batch-2 line, then checks framing,
 * auth, object names and contents.
 */
package com.quavenor.collector.blade.forwarding

import java.io.{ByteArrayInputStream, File}
import java.net.{InetAddress, InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream

import com.quavenor.collector.blade.forwarding.rest.RestBufferSender
import com.quavenor.collector.input.MessagePileForForwarderWithPosition
import com.quavenor.standin.S3StandIn
import com.quavenor.testkit.CollectorRun
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.{FileUtils, IOUtils}
import org.json4s._
import org.json4s.native.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * One collector forwards a local file's lines, by its source's forwarding rules, to the syslog, REST, HCP and archive
 * sinks the service configured. The REST, HCP and archive targets are down while the second lines are forwarded and
 * the collector restarts, so those lines reach them from the sinks' disk queues.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataForwardingTest {
  private val logs = java.nio.file.Files.createTempDirectory("forwarding-logs").toFile
  private val log = new File(logs, "app.log")

  /**
   * Try absorbs the exception that ends a loop, such as accept failing once the socket is closed,
   * so the thread just exits; daemon threads never keep the test JVM alive.
   */
  private def daemon(f: => Unit): Unit = { val t = new Thread(() => Try(f)); t.setDaemon(true); t.start() }

  // the syslog target: TCP, one message a line
  private val syslogLines = new CopyOnWriteArrayList[String]()
  /**
   * Port 0 picks a free loopback port, which the sink JSON reads through getLocalPort.
   */
  private val syslogServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress)
  daemon(while (true) {
    val socket = syslogServer.accept()
    // Each connection gets its own reader thread, so a reconnect after the collector restarts is
    // read as well.
    daemon(IOUtils.lineIterator(socket.getInputStream, UTF_8).forEachRemaining(l => syslogLines.add(l)))
  })

  // the REST and HCP target: (method, path, Authorization header, body) of each request
  private val requests = new CopyOnWriteArrayList[(String, String, String, String)]()
  private def listen(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    // The context "/" catches every path, so any PUT to the REST or HCP sink is recorded; -1 sends
    // a 200 with no body.
    server.createContext("/", (ex: HttpExchange) => {
      requests.add((ex.getRequestMethod, ex.getRequestURI.getPath, ex.getRequestHeaders.getFirst("Authorization"),
        IOUtils.toString(ex.getRequestBody, UTF_8)))
      ex.sendResponseHeaders(200, -1)
      ex.close()
    })
    server.start()
    server
  }
  /**
   * A var because the setup stops this server and listens again on the same httpPort, which keeps
   * the sink URLs in the JSON valid.
   */
  private var http = listen(0)
  private val httpPort = http.getAddress.getPort
  private def requestsTo(path: String) = requests.asScala.toSeq.filter(_._2.startsWith(path))

  private val HcpPasswordMd5 = "09cb8438ecfc30ead9244c8c98162a89" // of "hcp-pass-12": the hex form starts with a zero

  /**
   * Each Forward filter routes matching lines to the sink whose id equals its sinkId; the 500 ms
   * upload times keep the buffered sinks from holding lines long.
   */
  private val run = new CollectorRun(
    s"""{"api.version":"v1","sources":[{"sourceType":"LocalFile","name":"app","pathExpression":"${logs.getPath}/*.log",
       |"filters":[{"filterType":"Forward","name":"to syslog","regexp":".*syslog-me.*","sinkId":1},
       |{"filterType":"Forward","name":"to rest","regexp":".*rest-me.*","sinkId":2},
       |{"filterType":"Forward","name":"to hcp","regexp":".*hcp-me.*","sinkId":3},
       |{"filterType":"Forward","name":"to archive","regexp":".*archive-me.*","sinkId":4,"parameters":{"s3Prefix":"forwarded/"}}]}]}""".stripMargin,
    Map("forwarding.syslog.maxTimeToUploadMs" -> "500", "forwarding.rest.maxTimeToUploadMs" -> "500",
      "forwarding.archive.maxTimeToUploadMs" -> "500"),
    sinksJson = Some(
      s"""[{"id":1,"sinkName":"syslog","dataForwardSinkType":"syslog","protocol":"tcp","host":"127.0.0.1",
         |"port":"${syslogServer.getLocalPort}","token":"tok-1"},
         |{"id":2,"sinkName":"rest","dataForwardSinkType":"restAPI","url":"http://127.0.0.1:$httpPort/rest",
         |"objectId":"{day}/{uuid}.log","username":"rest-user","password":"rest-pass"},
         |{"id":3,"sinkName":"hcp","dataForwardSinkType":"hitachi","url":"http://127.0.0.1:$httpPort/hcp",
         |"objectId":"logs/{hour}{minute}{second}-{uuid}.txt","username":"hcp-user","password":"hcp-pass-12"},
         |{"id":4,"sinkName":"archive","dataForwardSinkType":"archive","archiveRefType":1,"archiveRefId":4,
         |"thirdPartyRef":{"resources":[{"serviceType":"AwsS3ArchiveBucket",
         |"path":{"type":"S3BucketPathExpression","bucketName":"archive-bucket","pathExpression":"*"},
         |"authentication":{"type":"AWSRoleBasedAuthentication","roleARN":"arn:aws:iam::1:role/archive","region":"us-west-2"}}]}}]
         |""".stripMargin))

  // the archive target, signed with the credentials the service gives for the sink's role
  private val (keyId, _, token) = run.standIn.roleCredentials
  /**
   * A var because the setup stops it and starts a new one on the same port.
   */
  private var s3 = new S3StandIn(0, keyId, token).start()
  private val regions = new File(run.dir, "regions.xml")
  // The region file written for us-west-2 reaches the collector JVM through the fileOverride
  // property below.
  s3.writeRegionFile(regions, "us-west-2")
  run.jvmOptions = Seq(s"-Dcom.amazonaws.regions.RegionUtils.fileOverride=$regions", "-Dcom.amazonaws.sdk.disableCertChecking=true")
  // each buffered archive write makes a file to upload
  run.standIn.collectorSettings = Map("collector.max.archive.file.length.in.bytes" -> "1")

  private def gunzip(bytes: Array[Byte]) = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(bytes)), UTF_8)
  /** The "message" of each JSON line of an archived object. */
  private def messages(gzipped: Array[Byte]): Seq[String] =
    // Blank lines are dropped; a line whose "message" is not a JSON string fails the cast, which
    // the buffer check below absorbs with Try.
    gunzip(gzipped).split("\n").toSeq.filter(_.trim.nonEmpty).map(l => (parse(l) \ "message").asInstanceOf[JString].s)
  private def archived = s3.objects.asScala.toSeq
  private def archivedMessages = archived.flatMap(o => messages(o._2))

  /**
   * Appends five lines tagged with n; write(1) adds "a syslog-me 1" through "e plain 1", and only
   * "e plain" matches no filter.
   */
  private def write(n: Int): Unit = FileUtils.writeStringToFile(log,
    Seq("a syslog-me", "b rest-me", "c hcp-me", "d archive-me", "e plain").map(l => s"$l $n\n").mkString, UTF_8, true)

  @BeforeAll def forwardTheFirstLinesThenTheSecondAcrossARestart(): Unit = {
    FileUtils.writeStringToFile(log, "", UTF_8)
    run.start()
    // Waits until the collector has fetched its configuration before the first lines are written.
    run.awaitThat("the collector's configuration")(run.standIn.count("getConfig") > 0)
    write(1)
    run.awaitThat("the first lines at each target")(syslogLines.asScala.exists(_.endsWith("syslog-me 1")) &&
      requestsTo("/rest/").exists(_._4.contains("rest-me 1")) && requestsTo("/hcp/").exists(_._4.contains("hcp-me 1")) &&
      archivedMessages.contains("d archive-me 1"))

    // With REST, HCP and S3 down, the batch-2 lines for those sinks can only wait in the sinks'
    // disk queues.
    http.stop(0)
    s3.stop()
    write(2)
    // "e plain 2" reaching the service shows batch 2 was read.
    run.await("the second lines at the service")(_.contains("e plain 2"))
    val archiveBuffer = new File(run.home, "temp-disk-buffer/4")
    // The directory named after sink id 4 may not exist yet, so listFiles can be null; Try skips a
    // .gzip file that cannot be read yet.
    run.awaitThat("the second archive line in the archive buffer")(Option(archiveBuffer.listFiles).toSeq.flatten
      .filter(_.getName.endsWith(".gzip")).exists(f => Try(messages(FileUtils.readFileToByteArray(f))).getOrElse(Nil).contains("d archive-me 2")))
    // Stopping here leaves the buffered lines to be sent after the restart.
    run.stop()

    http = listen(httpPort)
    // The new server reuses the old port and object store, so batch-1 objects stay visible beside
    // the batch-2 uploads.
    s3 = new S3StandIn(s3.getPort, keyId, token, s3.objects).start()
    run.start()
  }

  @AfterAll def close(): Unit = {
    // Stopping the collector first keeps it from sending to the targets while they close.
    run.close()
    http.stop(0)
    s3.stop()
    syslogServer.close()
    FileUtils.deleteQuietly(logs)
  }

  @Test def syslogSinkGetsTheMatchingLinesFramedWithPriorityTimestampHostAndToken(): Unit = {
    run.awaitThat("the second syslog line")(syslogLines.asScala.exists(_.endsWith("syslog-me 2")))
    val lines = syslogLines.asScala.toSeq
    // <14> is the priority, then a timestamp whose day is padded with a space, a host, the sink
    // token and the line; splitting on " tok-1 " leaves only the line.
    lines.foreach(l => assertTrue(l.matches("""<14>\w{3} [ \d]\d \d\d:\d\d:\d\d \S+ tok-1 a syslog-me \d"""), l))
    assertEquals(Seq("a syslog-me 1", "a syslog-me 2"), lines.map(_.split(" tok-1 ")(1)))
  }

  @Test def restSinkGetsTheMatchingLinesAsPutsWithBasicAuthAlsoFromItsDiskQueue(): Unit = {
    run.awaitThat("the second REST line")(requestsTo("/rest/").exists(_._4.contains("rest-me 2")))
    val auth = "Basic " + Base64.getEncoder.encodeToString("rest-user:rest-pass".getBytes(UTF_8))
    requestsTo("/rest/").foreach { case (method, path, authorization, _) =>
      assertEquals(("PUT", auth), (method, authorization))
      // The path comes from the object id "{day}/{uuid}.log": a dashed date, then a 36-character
      // UUID.
      assertTrue(path.matches("""/rest/\d{4}-\d\d-\d\d/[0-9a-f-]{36}\.log"""), path)
    }
    assertEquals(Seq("b rest-me 1", "b rest-me 2"), requestsTo("/rest/").flatMap(_._4.split("\n")))
    // forwarded lines still go to the service, each once
    assertEquals(Seq("b rest-me 1", "b rest-me 2"), run.lines.filter(_.contains("rest-me")))
  }

  @Test def aRestSinkGivenNewCredentialsSendsThemFromTheNextRequest(): Unit = {
    def sink(user: String) = GenericRestSink(5, "rest", s"http://127.0.0.1:$httpPort/renewed", "{uuid}", user, "pass")
    // The sender is built with the old credentials and the reference is swapped before receive;
    // exactly one request carrying new-user shows the sink is read from the reference when a
    // request is made.
    val current = new AtomicReference[RestSink](sink("old-user"))
    val sender = RestBufferSender(current, 0)
    current.set(sink("new-user"))
    // An empty pile still makes one request.
    sender.receive(null, MessagePileForForwarderWithPosition(Nil))
    assertEquals(Seq("Basic " + Base64.getEncoder.encodeToString("new-user:pass".getBytes(UTF_8))), requestsTo("/renewed/").map(_._3))
  }

  @Test def hcpSinkGetsTheMatchingLinesAsPutsWithHcpAuthAlsoFromItsDiskQueue(): Unit = {
    run.awaitThat("the second HCP line")(requestsTo("/hcp/").exists(_._4.contains("hcp-me 2")))
    // The header is "HCP ", the Base64 user name, a colon and the hex digest.
    val auth = "HCP " + Base64.getEncoder.encodeToString("hcp-user".getBytes(UTF_8)) + ":" + HcpPasswordMd5
    requestsTo("/hcp/").foreach { case (method, path, authorization, _) =>
      assertEquals(("PUT", auth), (method, authorization))
      // The object id "logs/{hour}{minute}{second}-{uuid}.txt" puts six digits before the UUID.
      assertTrue(path.matches("""/hcp/logs/\d{6}-[0-9a-f-]{36}\.txt"""), path)
    }
    assertEquals(Seq("c hcp-me 1", "c hcp-me 2"), requestsTo("/hcp/").flatMap(_._4.split("\n")))
  }

  @Test def archiveSinkGetsTheMatchingLinesAsGzippedJsonObjectsAlsoFromItsDiskBufferAndTheServiceNone(): Unit = {
    run.awaitThat("the second archived line")(archivedMessages.contains("d archive-me 2"))
    // The source id as 16 upper-case hex digits, zero-padded: id 255 becomes 00000000000000FF.
    val source = f"${run.standIn.sourceId("app").get}%016X"
    archived.foreach { case (key, _) => assertTrue(key.matches(
      s"""archive-bucket/forwarded/v2/dt=\\d{8}/hour=\\d\\d/minute=\\d\\d/prod/[0-9A-F]{16}/$source/[a-z]+_\\d+_\\d+_-?\\d+\\.txt\\.gzip"""), key)
    }
    // Sorted because the two lines reach S3 in separate objects, and the key list gives no order.
    assertEquals(Seq("d archive-me 1", "d archive-me 2"), archivedMessages.sorted)
    // Lines forwarded to the archive sink never reach the service.
    assertEquals(Nil, run.lines.filter(_.contains("archive-me")))
    assertTrue(run.standIn.count("sendBytesCountForwardedToArchive") > 0)
  }
}
