// Stand-in for the remote receiver service, for local runs and tests: a plain local HTTP server that registers
// collectors and checks their credentials, keeps their sources JSON, answers the protocol channel (configuration
// built by the project's own serializers, acks) and writes every message and metric datapoint it receives as one
// line to its output file.
package com.quavenor.standin

import java.io.{BufferedWriter, ByteArrayInputStream, ByteArrayOutputStream, DataOutputStream, File, FileInputStream, FileOutputStream, InputStream, OutputStreamWriter}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.util.concurrent.{ConcurrentHashMap, ExecutorService, Executors, LinkedBlockingQueue, TimeUnit}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicLong}
import java.util.zip.InflaterInputStream

import com.github.luben.zstd.ZstdInputStreamNoFinalizer
import com.quavenor.collector.canonical.avro.{AvroDataForwardSinkConfigurationSerializer, CanonicalAvroSourceConfigurationSerializer}
import com.quavenor.collector.canonical.json.{JsonCanonicalCentralBlueprint, JsonDataForwardSinkSerializer, JsonSourceSerializer}
import com.quavenor.collector.canonical.reflect.Flags
import com.quavenor.collector.canonical.thirdparty.AWSRoleBasedAuthentication
import com.quavenor.collector.canonical.{ArchiveDataForwardSink, DataForwardSink}
import com.quavenor.interchange.collector.v1._
import com.quavenor.receiver.metrics.{DatapointSerializer, MetricDatapointAvroConverter}
import com.quavenor.util.collector.CollectorVersion
import com.quavenor.util.log.Logging
import com.quavenor.util.validation.{Failure, Success}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.{FileUtils, IOUtils}
import org.digitalresearch.avrox.messaging.{LocalProtocolRegistry, MessagingContext, SpecificConsumer, SpecificProducer, Transmitter}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, parse, render}

import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

/** Serves on `port` (0: any free port); `outputFile` gets one line per message or datapoint; `sinksFile` holds a
  * JSON array (or {"sinks": [...]}) of data forward sinks sent as configureSinks (a role-based archive sink's role gets
  * `roleCredentials` when the collector asks for them). */
class ReceiverStandIn(port: Int, outputFile: File, sinksFile: Option[File] = None, commandHoldMillis: Long = 5000L)
  extends Logging {

  /** A registered collector: its credential, its id and the sources JSON it registered or synchronized last. */
  private class Registered(val id: String, val key: String, val collectorId: Long, val name: String) {
    @volatile var sources: String = ""
    val sourceIds = new ConcurrentHashMap[String, java.lang.Long]()
  }

  private val CustomerId = 1L // the one customer this stand-in serves
  private val ids = new AtomicLong(System.currentTimeMillis())
  private val random = new SecureRandom()
  /** (access key id, secret key, session token) given for the role of every role-based archive sink. */
  val roleCredentials: (String, String, String) = (newSecret(10).toUpperCase, newSecret(20), newSecret(24))
  private val collectors = new ConcurrentHashMap[String, Registered]()
  private val counts = new ConcurrentHashMap[String, AtomicInteger]()
  private val commands = new LinkedBlockingQueue[String]()
  private val commandWaiting = new AtomicBoolean(false)
  private val pendingFrames = new LinkedBlockingQueue[InboundCollectorProtocol => Unit]()
  private val results = new java.util.concurrent.CopyOnWriteArrayList[(String, String)]()
  private val upgrades = new ConcurrentHashMap[String, (File, String)]() // version -> (its folder, its manifest)
  private val upgradeOffer = new java.util.concurrent.atomic.AtomicReference[(String, String)]() // (version, manifest path)
  private val statuses = new java.util.concurrent.CopyOnWriteArrayList[(Int, String, String)]()
  private val versions = new java.util.concurrent.CopyOnWriteArrayList[String]()
  private val sourceSerializer = new JsonSourceSerializer(JsonCanonicalCentralBlueprint, Flags.UserSerialization, Flags.UserDeserialization)
  private val out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile, true), UTF_8))
  /** Called with each message's metadata and its line, as it is written. */
  @volatile var onMessage: (CollectorMetadata, String) => Unit = (_, _) => ()
  /** Extra settings sent with every configureCollector (e.g. the collector's own log collection keys). */
  @volatile var collectorSettings: Map[String, String] = Map.empty
  /** Called with each health status received. */
  @volatile var onHealthStatus: CollectorHealthStatus => Unit = _ => ()
  private val executor: ExecutorService = Executors.newCachedThreadPool()
  private val pilesToFail = new AtomicInteger()
  private var server = listen(port)
  val getPort: Int = server.getAddress.getPort

  private def listen(on: Int): HttpServer = {
    val s = HttpServer.create(new InetSocketAddress(on), 0)
    s.setExecutor(executor)
    s.createContext("/", (ex: HttpExchange) => try handle(ex) catch {
      case e: Exception =>
        error(e, s"Failed to answer ${ex.getRequestURI}")
        Try(reply(ex, 500, errorJson(500, "collector.error.internal", e.toString)))
    } finally ex.close())
    s
  }

  def start(): ReceiverStandIn = { server.start(); info(s"Receiver stand-in listening on $baseUrl"); this }

  def stop(): Unit = { reachable(false); executor.shutdownNow(); out.synchronized(out.close()) }

  /** false stops listening (connections are refused, as when the service is down); true listens on the same port again. */
  def reachable(on: Boolean): Unit = synchronized {
    if (!on && server != null) { server.stop(0); server = null }
    if (on && server == null) { server = listen(getPort); server.start() }
  }

  /** Answers the next `n` requests that publish message piles with a server error (500), writing none of their lines. */
  def failMessagePiles(n: Int): Unit = pilesToFail.set(n)

  def baseUrl: String = s"http://localhost:$getPort"

  /** Times a REST path's last segment, a protocol message name or a protocol request's "Content-Encoding: x" was received. */
  def count(name: String): Int = Option(counts.get(name)).map(_.get).getOrElse(0)

  /** Queues a JSON command (json4s "jsonClass" hints) for commands/v1/; the next protocol answer starts the channel. */
  def queueCommand(json: String): Unit = { commands.add(json); commandWaiting.set(true) }

  /** (requestId, result JSON) of every sendCommandResult received. */
  def commandResults: Seq[(String, String)] = results.asScala.toSeq

  /** Serves `folder` as the upgrade to `version`: a manifest of its files (md5 taken now, bytes read when asked for;
    * those under `<version>/` are version specific) at the returned path, which the next checkUpgrade from an older
    * collector gets in an `upgrade` frame (or send one: `sendInbound(_.upgrade(path))`). */
  def offerUpgrade(version: String, folder: File): String = {
    val files = FileUtils.listFiles(folder, null, true).asScala.toList.map(f => folder.toPath.relativize(f.toPath).toString -> f)
    val manifest = ("version" -> version) ~ ("size" -> files.map(_._2.length).sum) ~ ("files" -> files.sortBy(_._1).map {
      case (path, f) => ("name" -> f.getName) ~ ("md5" -> Using.resource(new FileInputStream(f))(in => DigestUtils.md5Hex(in))) ~
        ("source" -> s"upgrades/$version/files/$path") ~ ("target" -> Option(new File(path).getParent).getOrElse(".")) ~
        ("media" -> "all") ~ ("versionSpecific" -> path.startsWith(version + "/"))
    })
    upgrades.put(version, folder -> compact(render(manifest)))
    upgradeOffer.set(version -> s"upgrades/$version/manifest.json")
    s"upgrades/$version/manifest.json"
  }

  /** (status, version, message) of every upgradeStatus received. */
  def upgradeStatuses: Seq[(Int, String, String)] = statuses.asScala.toSeq

  /** The versions collectors reported running (in checkUpgrade and their metrics' collector.version), in order. */
  def reportedVersions: Seq[String] = versions.asScala.toSeq

  /** Sends a frame (e.g. `_.stopCommandChannel()`) in the next protocol answer. */
  def sendInbound(frame: InboundCollectorProtocol => Unit): Unit = pendingFrames.add(frame)

  /** The id this service gave the source of that name. */
  def sourceId(name: String): Option[Long] =
    collectors.values.asScala.flatMap(c => Option(c.sourceIds.get(name))).headOption.map(_.longValue)

  private def record(name: String): Unit = counts.computeIfAbsent(name, _ => new AtomicInteger()).incrementAndGet()

  private def handle(ex: HttpExchange): Unit = {
    val path = ex.getRequestURI.getPath.replaceAll("/+", "/")
    val params = Option(ex.getRequestURI.getRawQuery).toList.flatMap(_.split('&')).map(_.split("=", 2)).map(kv =>
      URLDecoder.decode(kv(0), "UTF-8") -> URLDecoder.decode(kv.lift(1).getOrElse(""), "UTF-8")).toMap
    def header(name: String) = Option(ex.getRequestHeaders.getFirst(name)).getOrElse("")
    val body = IOUtils.toByteArray(ex.getRequestBody)
    def issued(id: String, key: String) = Option(collectors.get(id)).filter(_.key == key)
    def withCollector(id: String, key: String)(f: Registered => Unit): Unit = issued(id, key) match {
      case Some(c) => f(c)
      case None => reply(ex, 401, errorJson(401, "collector.error.invalidCredentials", "Unknown collector id or key"))
    }
    def withSources(c: Registered)(f: List[(String, String)] => Unit): Unit = {
      val json = new String(body, UTF_8)
      Try(blades(c, json)._2).toEither match {
        case Right(problems) => c.sources = json; f(problems)
        case Left(e) => reply(ex, 400, errorJson(400, "collector.error.invalidSources", String.valueOf(e.getMessage)))
      }
    }
    record(if (path.startsWith("/commands/")) "commands" else path.split('/').lastOption.getOrElse(""))
    path match {
      case "/rest/registry/ping" => reply(ex, 200, "pong")
      case "/rest/registry/full-register-token" | "/rest/registry/full-register-key" =>
        val byToken = path.endsWith("token")
        if ((byToken && header("token").isEmpty) || (!byToken && (header("accessid").isEmpty || header("accesskey").isEmpty)))
          reply(ex, 400, errorJson(400, "collector.registration.missingCredentials", "No registration token or access key given"))
        else {
          val name = params.getOrElse("collectorName", "")
          if (params.get("clobber").contains("true")) collectors.values.removeIf(_.name == name)
          val c = new Registered(newSecret(12), newSecret(32), ids.incrementAndGet(), name)
          withSources(c) { problems =>
            collectors.put(c.id, c)
            info(s"Registered collector '$name' as ${c.collectorId} (${c.id})")
            reply(ex, 200, compact(render(("credentialId" -> c.id) ~ ("credentialKey" -> c.key) ~
              ("collectorId" -> c.collectorId) ~ ("customerId" -> CustomerId) ~ keyMessages(problems))))
          }
        }
      case "/rest/registry/check" => withCollector(params.getOrElse("id", ""), params.getOrElse("key", ""))(_ => reply(ex, 200, "true"))
      case "/rest/registry/getApiId" =>
        withCollector(params.getOrElse("id", ""), params.getOrElse("key", ""))(c => reply(ex, 200, c.collectorId.toString))
      case "/rest/registry/synchronize-collector" => withCollector(params.getOrElse("id", ""), params.getOrElse("key", "")) { c =>
        withSources(c) { problems =>
          sendInbound(_.configureBlades(blades(c, c.sources)._1.asJava)) // the synchronized sources, with the next answer
          reply(ex, 200, compact(render(keyMessages(problems))))
        }
      }
      case "/rest/registry/generate-one-time-token" =>
        if (header("email").isEmpty || header("password").isEmpty)
          reply(ex, 401, errorJson(401, "collector.token.invalidUser", "No email or password given"))
        else reply(ex, 200, compact(render("token" -> newSecret(24))))
      case "/receiver/v1/collector" => withCollector(header("Collector-Id"), header("Collector-Key")) { c =>
        record(s"Content-Encoding: ${header("Content-Encoding")}")
        val in: InputStream = new ByteArrayInputStream(body)
        val frames = header("Content-Encoding") match {
          case "zstd" => val zstd = new ZstdInputStreamNoFinalizer(in); try IOUtils.toByteArray(zstd) finally zstd.close()
          case "deflate" => IOUtils.toByteArray(new InflaterInputStream(in))
          case _ => body
        }
        val answers = new java.util.ArrayList[java.util.List[ByteBuffer]]()
        val registry = new LocalProtocolRegistry
        val inbound = SpecificProducer.getClient(classOf[InboundCollectorProtocol], registry, new Transmitter {
          def start(): Unit = ()
          def stop(): Unit = ()
          def writeBuffers(context: MessagingContext, buffers: java.util.List[ByteBuffer]): Unit = answers.add(buffers)
        })
        registry.register(classOf[OutboundCollectorProtocol], new Outbound(c, inbound))
        new SpecificConsumer(registry).consume(java.util.Collections.singletonList(ByteBuffer.wrap(frames)))
        if (commandWaiting.getAndSet(false)) inbound.startCommandChannel(60000L)
        Iterator.continually(pendingFrames.poll()).takeWhile(_ != null).foreach(_(inbound))
        val answer = new ByteArrayOutputStream()
        val data = new DataOutputStream(answer)
        answers.asScala.foreach { frame =>
          frame.asScala.foreach { b => data.writeInt(b.remaining); data.write(b.array, b.arrayOffset + b.position, b.remaining) }
          data.writeInt(0)
        }
        reply(ex, 200, answer.toByteArray, "application/octet-stream")
      }
      case "/collector-log" => // the collector's own log lines, posted where collector.log.collection.endpoint points
        out.synchronized { new String(body, UTF_8).split("\r?\n").foreach { l => out.write(l); out.newLine() }; out.flush() }
        reply(ex, 200, "")
      case UpgradePath(version, file) => withCollector(header("Collector-Id"), header("Collector-Key")) { _ =>
        Option(upgrades.get(version)) match {
          case Some((_, manifest)) if file == null => reply(ex, 200, manifest)
          case Some((folder, _)) if file != null && new File(folder, file).isFile =>
            reply(ex, 200, FileUtils.readFileToByteArray(new File(folder, file)), "application/octet-stream")
          case _ => reply(ex, 404, errorJson(404, "collector.error.notFound", s"No such upgrade file $path"))
        }
      }
      case p if p.startsWith("/commands/v1") => withCollector(header("Collector-Id"), header("Collector-Key")) { _ =>
        Option(commands.poll(commandHoldMillis, TimeUnit.MILLISECONDS)) match {
          case Some(command) => reply(ex, 200, command)
          case None => reply(ex, 504, "")
        }
      }
      case _ => reply(ex, 404, errorJson(404, "collector.error.notFound", s"No such path $path"))
    }
  }

  private val QuotaWaitMillis = 1000L
  /** When set, quota reports are answered with quotaUsageError of this QuotaErrorType id instead of an ack. */
  @volatile var quotaError: Option[Int] = None

  /** Lets collectors registered at `other` in with their credentials (as when the service moves them to this URL). */
  def knowCollectorsOf(other: ReceiverStandIn): Unit = 
    other.collectors.forEach((k, c) => collectors.put(k, new Registered(c.id, c.key, c.collectorId, c.name)))
  private val UpgradePath = "/upgrades/([^/]+)/(?:manifest\\.json|files/(.+))".r

  /** The frames of one request, handled for the collector that sent them; answers go to `inbound`. */
  private class Outbound(c: Registered, inbound: InboundCollectorProtocol) extends OutboundCollectorProtocol {
    def hello(): Unit = { record("hello"); configure(false) }
    def getConfig(): Unit = { record("getConfig"); configure(true) }
    def getConfigInline(): Unit = { record("getConfigInline"); configure(true) }
    def sendHeartbeat(heartbeat: CollectorHeartbeat): Unit = { record("sendHeartbeat"); inbound.ack("") }
    def sendMetric(metric: CollectorMetric): Unit = {
      record("sendMetric")
      metric.getStringMetrics.asScala.find(_.getMetricName.toString == "collector.version").foreach(m => versions.add(m.getValue.toString))
    }
    def sendHealthStatus(healthStatus: CollectorHealthStatus): Unit = { record("sendHealthStatus"); onHealthStatus(healthStatus) }
    def upgradeStatus(status: Int, version: CharSequence, message: CharSequence): Unit = {
      record("upgradeStatus")
      statuses.add((status, version.toString, message.toString))
    }
    def checkUpgrade(currentVersion: CharSequence): Unit = {
      record("checkUpgrade")
      versions.add(currentVersion.toString)
      Option(upgradeOffer.get).filter(o => CollectorVersion(currentVersion.toString) < CollectorVersion(o._1))
        .filter(upgradeOffer.compareAndSet(_, null)).foreach(o => inbound.upgrade(o._2))
    }
    def reportQuotaUsage(requestId: Long, bytes: Long, resourceType: Int, expectAck: Boolean): Unit = {
      record("reportQuotaUsage")
      if (expectAck) quotaError.fold(inbound.ackQuotaUsage(requestId, resourceType, QuotaWaitMillis))(
        inbound.quotaUsageError(requestId, resourceType, _))
    }
    def commandChannelStarted(): Unit = record("commandChannelStarted")
    def commandChannelStopped(): Unit = record("commandChannelStopped")
    def sendCommandResult(result: CommandResult): Unit = {
      record("sendCommandResult")
      results.add(result.getRequestId.toString -> result.getResult.toString)
    }
    def sendBytesCountForwardedToArchive(bytes: Long, destination: ForwardingDestination): Unit = record("sendBytesCountForwardedToArchive")
    def getRoleBasedAuthCredentialsBySinkIds(sinkIds: java.util.List[java.lang.Long]): Unit = {
      record("getRoleBasedAuthCredentialsBySinkIds")
      val (keyId, secret, token) = roleCredentials
      canonicalSinks.collect { case a: ArchiveDataForwardSink if sinkIds.contains(a.id.id) => a.thirdPartyRef.resources }.flatten
        .map(_.authentication).collect { case r: AWSRoleBasedAuthentication => r.roleARN }.distinct
        .foreach(inbound.configureCredentials(_, keyId, secret, token))
    }
    def publishMessagePiles(piles: java.util.List[CollectorMessagePile]): Unit = {
      record("publishMessagePiles")
      if (pilesToFail.getAndUpdate(n => math.max(0, n - 1)) > 0) throw new IllegalStateException("A server error, as asked")
      write(piles)
    }
    def publishMetricsPiles(piles: java.util.List[CollectorMessagePile]): Unit = { record("publishMetricsPiles"); write(piles) }

    private def configure(withCollector: Boolean): Unit = {
      inbound.configureBlades(blades(c, c.sources)._1.asJava)
      sinks.foreach(inbound.configureSinks)
      if (withCollector) {
        val configuration = new CollectorConfiguration()
        // the quota batch sizes this service grants per report
        configuration.setConfiguration((List(new KVPair("receiver.quota.batchSize", (100L << 20).toString),
          new KVPair("receiver.metrics.quota.batchSize", "1000000")) ++
          collectorSettings.map { case (k, v) => new KVPair(k, v) }).asJava)
        inbound.configureCollector(configuration)
      }
    }
  }

  /** One line per message: a metric datapoint as DatapointSerializer's JSON, else the text with \r and \n escaped. */
  private def write(piles: java.util.List[CollectorMessagePile]): Unit = out.synchronized {
    for (pile <- piles.asScala; message <- pile.getMessages.asScala) {
      val bytes = new Array[Byte](message.getPayload.remaining)
      message.getPayload.duplicate().get(bytes)
      val line =
        if (String.valueOf(message.getFormat) == MetricDatapointAvroConverter.SumoMetricV1)
          DatapointSerializer.toJson(MetricDatapointAvroConverter.fromByteArray(bytes))
        else new String(bytes, Try(Charset.forName(String.valueOf(message.getEncoding))).getOrElse(UTF_8))
          .replace("\r", "\\r").replace("\n", "\\n")
      out.write(line)
      onMessage(message.getMetadata, line)
      out.newLine()
      out.flush()
    }
  }

  /** The collector's sources (its "source" and "sources" entries) as blades, with the errors of those left out. */
  private def blades(c: Registered, sources: String): (List[BladeConfiguration], List[(String, String)]) = {
    val json = if (sources.trim.isEmpty) JObject() else parse(sources) match {
      case JNothing => throw new IllegalArgumentException("The sources JSON is incomplete") // json4s's answer to truncated input
      case parsed => parsed
    }
    val entries = ((json \ "source") match { case o: JObject => List(o); case _ => Nil }) ++ (json \ "sources").children
    val seen = collection.mutable.Set[String]()
    val converted = entries.map {
      case entry: JObject =>
        val name = (entry \ "name") match { case JString(n) => n; case _ => "" }
        val id = c.sourceIds.computeIfAbsent(name, _ => ids.incrementAndGet())
        if (!seen.add(name)) Left(name -> "duplicate source name")
        else sourceSerializer.deserialize(entry merge (("id" -> id.longValue) ~ ("collectorId" -> c.collectorId))) match {
          case Success(source) => source.validate match {
            case Success(_) => Right(CanonicalAvroSourceConfigurationSerializer.serialize(source))
            case Failure(errors) => Left(name -> errors.mkString(", "))
          }
          case Failure(errors) => Left(name -> errors.mkString(", "))
        }
      case other => Left("" -> s"not a source: ${compact(render(other))}")
    }
    (converted.collect { case Right(b) => b }, converted.collect { case Left(e) => e })
  }

  private def sinks: Option[java.util.List[DataForwardSinkConfiguration]] =
    sinksFile.map(_ => canonicalSinks.map(new AvroDataForwardSinkConfigurationSerializer().serialize).asJava)

  private def canonicalSinks: List[DataForwardSink] = sinksFile.toList.flatMap { file =>
    val entries = parse(FileUtils.readFileToString(file, UTF_8)) match {
      case JArray(items) => items
      case other => (other \ "sinks").children
    }
    entries.collect { case o: JObject => o }.flatMap(o => new JsonDataForwardSinkSerializer().deserialize(o) match {
      case Success(sink) => Some(sink)
      case Failure(errors) => warn(s"Sink left out: ${errors.mkString(", ")}"); None
    })
  }

  private def keyMessages(errors: List[(String, String)]): JObject =
    ("httpCode" -> 200) ~ ("errors" -> errors.map { case (k, m) => ("key" -> k) ~ ("message" -> m) }) ~ ("warnings" -> JArray(Nil))

  private def errorJson(code: Int, key: String, description: String): String =
    compact(render(("httpCode" -> code) ~ ("errorKey" -> key) ~ ("description" -> description)))

  private def newSecret(bytes: Int): String = {
    val b = new Array[Byte](bytes)
    random.nextBytes(b)
    b.map("%02x".format(_)).mkString
  }

  private def reply(ex: HttpExchange, status: Int, body: String): Unit = reply(ex, status, body.getBytes(UTF_8), "text/plain")

  private def reply(ex: HttpExchange, status: Int, body: Array[Byte], contentType: String): Unit = {
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
    if (body.nonEmpty) ex.getResponseBody.write(body)
  }
}

object ReceiverStandIn {
  /** Arguments: port, output file, optionally the sinks JSON file. Runs until the process ends. */
  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println("usage: ReceiverStandIn <port> <output file> [sinks JSON file]")
      sys.exit(2)
    }
    val standIn = new ReceiverStandIn(args(0).toInt, new File(args(1)), args.lift(2).map(new File(_))).start()
    sys.addShutdownHook(standIn.stop())
    println(s"Receiver stand-in at ${standIn.baseUrl}, writing to ${args(1)}")
    if (args.length > 2) println(s"Archive role credentials: access key id ${standIn.roleCredentials._1}, " +
      s"session token ${standIn.roleCredentials._3}")
  }
}
