// Stand-in for a Docker engine, for local runs and tests: a plain HTTP server on 127.0.0.1 that answers the Engine
// API calls the Docker log and stats sources make (ping, version, info, container list and inspect, logs, stats,
// events) for the containers described in a JSON file. Each container starts and stops on its described schedule;
// its log lines, stats and events are made from the description and the time that has passed.
package com.quavenor.standin

import java.io.{File, OutputStream}
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter
import java.util.concurrent.{ExecutorService, Executors}

import com.quavenor.util.log.Logging
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.FileUtils
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, parse, render}

import scala.util.Try

/** Serves on `port` (0: any free port) the containers of `description`, a JSON array of
  * {"name", "id"?, "image"?, "labels"?: {..}, "log"?: template, "linesPerSecond"?, "stderrEvery"?, "startAfter"?, "stopAfter"?}:
  * the template's {n}, {name} and {id} become the line number, the name and the short id; every stderrEvery-th line
  * goes to stderr; the container starts startAfter seconds after start() and stops stopAfter seconds after its own
  * start (absent: runs on). A container exists (is listed) from its start on. Streams end when their container stops. */
class DockerEngineStandIn(port: Int, description: File) extends Logging {
  import DockerEngineStandIn._

  private val executor: ExecutorService = Executors.newCachedThreadPool()
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
  server.setExecutor(executor)
  server.createContext("/", (ex: HttpExchange) => try handle(ex) catch {
    case e: Exception => debug(e, s"Stopped answering ${ex.getRequestURI}"); Try(reply(ex, 500, message(e.toString)))
  } finally Try(ex.close()))

  @volatile private var containers: Seq[Container] = Nil
  @volatile private var events: Seq[(Long, JValue)] = Nil

  /** The start time is the origin of every container's schedule. */
  def start(): DockerEngineStandIn = {
    containers = readContainers(parse(FileUtils.readFileToString(description, UTF_8)), System.currentTimeMillis())
    events = containers.flatMap(eventsOf).sortBy(_._1)
    server.start()
    info(s"Docker engine stand-in listening on $uri with ${containers.size} containers")
    this
  }

  def stop(): Unit = { server.stop(0); executor.shutdownNow() }

  def getPort: Int = server.getAddress.getPort

  /** The value of a Docker source's uri setting. */
  def uri: String = s"tcp://127.0.0.1:$getPort"

  private def handle(ex: HttpExchange): Unit = {
    // Any /vN.NN/ prefix is stripped without checking the version, whereas a real engine rejects
    // API versions newer than its own.
    val path = ex.getRequestURI.getPath.replaceFirst("^/v[0-9.]+/", "/")
    val q = query(ex.getRequestURI.getRawQuery)
    ex.getResponseHeaders.set("Api-Version", ApiVersion)
    path.split('/').toList.drop(1) match {
      case List("_ping") => reply(ex, 200, "OK", "text/plain")
      case List("version") => reply(ex, 200, compact(render(version)))
      case List("info") => reply(ex, 200, compact(render(dockerInfo)))
      case List("events") => streamEvents(ex, q)
      case List("containers", "json") =>
        val t = now
        val all = q.get("all").exists(flag)
        // Only the all flag is read; the filters, limit and size parameters that a real engine
        // honours here are ignored, so every described container that exists (or runs) is listed.
        reply(ex, 200, compact(render(JArray(containers.filter(c => if (all) c.exists(t) else c.running(t)).map(c => listed(c, t)).toList))))
      case "containers" :: ref :: what :: Nil =>
        find(ref) match {
          case None => reply(ex, 404, message(s"No such container: $ref"))
          case Some(c) => what match {
            case "json" => reply(ex, 200, compact(render(inspected(c, now))))
            case "logs" => streamLogs(ex, c, q)
            case "stats" => streamStats(ex, c, q)
            case _ => reply(ex, 404, message("page not found"))
          }
        }
      case _ => reply(ex, 404, message("page not found"))
    }
  }

  private def find(ref: String): Option[Container] = {
    val t = now
    val existing = containers.filter(_.exists(t))
    // A prefix that matches several containers gives 404 here, where a real engine reports that
    // the prefix matches multiple IDs.
    existing.find(c => c.id == ref || c.name == ref.stripPrefix("/")).orElse(existing.filter(_.id.startsWith(ref)) match {
      case Seq(c) => Some(c)
      case _ => None
    })
  }

  /** Lines from `since` up to now (the last `tail` of them), then, with follow, each line as its time comes. */
  private def streamLogs(ex: HttpExchange, c: Container, q: Map[String, String]): Unit = {
    val out = stream(ex, "application/vnd.docker.raw-stream")
    val (stdout, stderr, follow) = (q.get("stdout").exists(flag), q.get("stderr").exists(flag), q.get("follow").exists(flag))
    val endNs = math.min(q.get("until").map(toNs).filter(_ > 0).getOrElse(Long.MaxValue), c.stopNs)
    var n = c.firstLineAtOrAfter(q.get("since").map(toNs).getOrElse(0L))
    q.get("tail").flatMap(t => Try(t.toLong).toOption).filter(_ >= 0).foreach { tail => // "all" and -1: all
      val upTo = c.firstLineAtOrAfter(math.min(nowNs, endNs))
      n = math.max(n, upTo - tail)
    }
    var done = false
    while (!done) {
      val at = c.lineNs(n)
      if (at < endNs && at <= nowNs) {
        val toStderr = c.isStderr(n)
        if (if (toStderr) stderr else stdout) {
          val text = (if (q.get("timestamps").exists(flag)) formatNs(at) + " " else "") + c.line(n) + "\n"
          out.write(frame(if (toStderr) 2 else 1, text.getBytes(UTF_8)))
          out.flush()
        }
        n += 1
      } else if (!follow || nowNs >= endNs) done = true
      else Thread.sleep(math.min((math.min(at, endNs) - nowNs) / 1000000L + 1, 1000L))
    }
  }

  /** One sample, then (unless stream=0) one a second while the container runs. */
  private def streamStats(ex: HttpExchange, c: Container, q: Map[String, String]): Unit = {
    val out = stream(ex, "application/json")
    def send(): Unit = { out.write((compact(render(c.stats(now))) + "\n").getBytes(UTF_8)); out.flush() }
    send()
    while (!q.get("stream").exists(s => !flag(s)) && c.running(now)) {
      Thread.sleep(1000)
      if (c.running(now)) send()
    }
  }

  /** Events from `since` (default: now) on, each as its time comes; ends at `until`, else when the server stops. */
  private def streamEvents(ex: HttpExchange, q: Map[String, String]): Unit = {
    val out = stream(ex, "application/json")
    val since = q.get("since").map(toNs).getOrElse(nowNs)
    val until = q.get("until").map(toNs).getOrElse(Long.MaxValue)
    // The filters parameter is ignored, so the create, start and die events of every container
    // between since and until are sent.
    events.filter { case (ns, _) => ns >= since && ns <= until }.foreach { case (ns, event) =>
      while (nowNs < ns) Thread.sleep(math.min((ns - nowNs) / 1000000L + 1, 1000L))
      out.write((compact(render(event)) + "\n").getBytes(UTF_8))
      out.flush()
    }
    while (nowNs < until) Thread.sleep(1000)
  }

  private def eventsOf(c: Container): Seq[(Long, JValue)] = {
    def event(action: String, ns: Long, extra: Map[String, String]): (Long, JValue) = ns ->
      (("status" -> action) ~ ("id" -> c.id) ~ ("from" -> c.image) ~ ("Type" -> "container") ~ ("Action" -> action) ~
        ("Actor" -> (("ID" -> c.id) ~ ("Attributes" -> (c.labels ++ extra + ("image" -> c.image) + ("name" -> c.name))))) ~
        ("scope" -> "local") ~ ("time" -> ns / 1000000000L) ~ ("timeNano" -> ns))
    Seq(event("create", c.startNs, Map.empty), event("start", c.startNs, Map.empty)) ++
      c.stopMs.map(ms => event("die", ms * 1000000L, Map("exitCode" -> "0"))).toSeq
  }

  private def listed(c: Container, t: Long): JValue =
    ("Id" -> c.id) ~ ("Names" -> List("/" + c.name)) ~ ("Image" -> c.image) ~ ("ImageID" -> c.imageId) ~
      ("Command" -> "/bin/sh -c run") ~ ("Created" -> c.startMs / 1000) ~ ("State" -> (if (c.running(t)) "running" else "exited")) ~
      ("Status" -> (if (c.running(t)) s"Up ${(t - c.startMs) / 1000} seconds" else s"Exited (0) ${(t - c.stopMs.get) / 1000} seconds ago")) ~
      ("Labels" -> c.labels) ~ ("Ports" -> JArray(Nil)) ~ ("Mounts" -> JArray(Nil))

  private def inspected(c: Container, t: Long): JValue = {
    val running = c.running(t)
    ("Id" -> c.id) ~ ("Created" -> formatNs(c.startNs)) ~ ("Path" -> "/bin/sh") ~ ("Args" -> List("-c", "run")) ~
      ("State" -> (("Status" -> (if (running) "running" else "exited")) ~ ("Running" -> running) ~ ("Paused" -> false) ~
        ("Restarting" -> false) ~ ("OOMKilled" -> false) ~ ("Dead" -> false) ~ ("Pid" -> (if (running) 1000 else 0)) ~
        ("ExitCode" -> 0) ~ ("Error" -> "") ~ ("StartedAt" -> formatNs(c.startNs)) ~
        ("FinishedAt" -> (if (running) "0001-01-01T00:00:00Z" else formatNs(c.stopNs))))) ~
      ("Image" -> c.imageId) ~ ("Name" -> ("/" + c.name)) ~ ("RestartCount" -> 0) ~
      ("Config" -> (("Hostname" -> c.id.take(12)) ~ ("Image" -> c.image) ~ ("Labels" -> c.labels) ~
        ("Env" -> List("PATH=/usr/local/bin:/usr/bin:/bin")) ~ ("Tty" -> false) ~ ("Cmd" -> List("/bin/sh", "-c", "run"))))
  }

  private def version: JValue =
    ("Version" -> "20.10.0-standin") ~ ("ApiVersion" -> ApiVersion) ~ ("MinAPIVersion" -> "1.12") ~ ("GitCommit" -> "standin") ~
      ("GoVersion" -> "go1.20") ~ ("Os" -> "linux") ~ ("Arch" -> "amd64") ~ ("KernelVersion" -> System.getProperty("os.version"))

  /**
   * NCPU and MemTotal are fixed constants rather than the host's values, unlike a real engine's
   * info.
   */
  private def dockerInfo: JValue = {
    val t = now
    ("ID" -> "STANDIN") ~ ("Containers" -> containers.count(_.exists(t))) ~ ("ContainersRunning" -> containers.count(_.running(t))) ~
      ("ContainersStopped" -> containers.count(c => c.exists(t) && !c.running(t))) ~ ("Images" -> containers.map(_.image).distinct.size) ~
      ("Name" -> "standin") ~ ("ServerVersion" -> "20.10.0-standin") ~ ("OSType" -> "linux") ~ ("Architecture" -> "x86_64") ~
      ("NCPU" -> Cpus) ~ ("MemTotal" -> MemLimit)
  }

  private def stream(ex: HttpExchange, contentType: String): OutputStream = {
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(200, 0)
    ex.getResponseBody
  }

  private def reply(ex: HttpExchange, status: Int, body: String, contentType: String = "application/json"): Unit = {
    val bytes = body.getBytes(UTF_8)
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(status, if (ex.getRequestMethod == "HEAD") -1 else bytes.length)
    if (ex.getRequestMethod != "HEAD") ex.getResponseBody.write(bytes)
  }
}

object DockerEngineStandIn {
  val ApiVersion = "1.41"
  private val Cpus = 2
  private val MemLimit = 2L * 1024 * 1024 * 1024
  private val NanoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC)

  private def now: Long = System.currentTimeMillis()
  private def nowNs: Long = now * 1000000L
  private def formatNs(ns: Long): String = NanoFormat.format(Instant.ofEpochSecond(ns / 1000000000L, ns % 1000000000L))
  /** A time parameter: epoch seconds (with a fraction), or an RFC 3339 time. */
  private def toNs(s: String): Long = Try((BigDecimal(s) * 1000000000L).toLong).getOrElse {
    val i = Instant.parse(s); i.getEpochSecond * 1000000000L + i.getNano
  }
  private def flag(s: String): Boolean = s == "1" || s.equalsIgnoreCase("true")
  private def message(text: String): String = compact(render("message" -> text))
  private def query(raw: String): Map[String, String] = Option(raw).toSeq.flatMap(_.split('&')).filter(_.nonEmpty).map { kv =>
    val (k, v) = kv.span(_ != '=')
    URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
  }.toMap

  /** A multiplexed stream frame: stream type, three zero bytes, the payload size (big endian), the payload. */
  private def frame(streamType: Int, payload: Array[Byte]): Array[Byte] = {
    val n = payload.length
    Array[Byte](streamType.toByte, 0, 0, 0, (n >>> 24).toByte, (n >>> 16).toByte, (n >>> 8).toByte, n.toByte) ++ payload
  }

  private def sha256(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)).map("%02x".format(_)).mkString

  private def readContainers(json: JValue, originMs: Long): Seq[Container] = {
    implicit val formats: Formats = DefaultFormats
    json.children.map { c =>
      val name = (c \ "name").extract[String]
      val startMs = originMs + ((c \ "startAfter").extractOrElse[Double](0) * 1000).toLong
      new Container(name, (c \ "id").extractOrElse[String](sha256(name)), (c \ "image").extractOrElse[String]("busybox:latest"),
        (c \ "labels").extractOrElse[Map[String, String]](Map.empty), (c \ "log").extractOrElse[String]("{name} line {n}"),
        (c \ "linesPerSecond").extractOrElse[Double](1), (c \ "stderrEvery").extractOrElse[Int](0), startMs,
        (c \ "stopAfter").extractOpt[Double].map(s => startMs + (s * 1000).toLong))
    }
  }

  /** A described container; times are epoch milliseconds (Ms) or nanoseconds (Ns). */
  private class Container(val name: String, val id: String, val image: String, val labels: Map[String, String], template: String,
                          perSecond: Double, stderrEvery: Int, val startMs: Long, val stopMs: Option[Long]) {
    val imageId: String = "sha256:" + sha256(image)
    def startNs: Long = startMs * 1000000L
    def stopNs: Long = stopMs.map(_ * 1000000L).getOrElse(Long.MaxValue)
    def exists(t: Long): Boolean = t >= startMs
    def running(t: Long): Boolean = exists(t) && stopMs.forall(t < _)

    def lineNs(n: Long): Long = if (perSecond <= 0) Long.MaxValue else startNs + (n * 1e9 / perSecond).toLong
    def firstLineAtOrAfter(ns: Long): Long = if (perSecond <= 0) 0 else math.max(0L, math.ceil((ns - startNs) * perSecond / 1e9).toLong)
    def line(n: Long): String = template.replace("{n}", n.toString).replace("{name}", name).replace("{id}", id.take(12))
    def isStderr(n: Long): Boolean = stderrEvery > 0 && (n + 1) % stderrEvery == 0

    /** Counters grow with the seconds the container has run (a CPU load between 5% and 15%), gauges wave. */
    def stats(t: Long): JValue = {
      val readMs = stopMs.fold(t)(math.min(t, _))
      ("read" -> formatNs(t * 1000000L)) ~ ("preread" -> formatNs((t - 1000) * 1000000L)) ~ ("num_procs" -> 0) ~
        ("pids_stats" -> ("current" -> (if (running(t)) 3 else 0))) ~
        ("networks" -> ("eth0" -> network(seconds(readMs)))) ~
        ("memory_stats" -> memory(seconds(readMs), running(t))) ~
        ("blkio_stats" -> blkio(seconds(readMs))) ~
        ("cpu_stats" -> cpu(t, seconds(readMs))) ~ ("precpu_stats" -> cpu(t - 1000, seconds(math.min(readMs, t - 1000))))
    }

    private def seconds(ms: Long): Double = math.max(0, ms - startMs) / 1000.0

    private def cpu(t: Long, s: Double): JValue = {
      val total = (1e9 * (0.1 * s + 0.5 * (1 - math.cos(s / 10)))).toLong
      ("cpu_usage" -> (("total_usage" -> total) ~ ("percpu_usage" -> List(total * 6 / 10, total - total * 6 / 10)) ~
        ("usage_in_kernelmode" -> total * 3 / 10) ~ ("usage_in_usermode" -> total * 7 / 10))) ~
        ("system_cpu_usage" -> Cpus * 1000000L * (t - startMs + 3600000L)) ~ ("online_cpus" -> Cpus) ~
        ("throttling_data" -> (("periods" -> 0) ~ ("throttled_periods" -> 0) ~ ("throttled_time" -> 0)))
    }

    private def memory(s: Double, running: Boolean): JValue = {
      val usage = if (running) (50e6 + 10e6 * math.sin(s / 30)).toLong else 0L
      ("usage" -> usage) ~ ("max_usage" -> 60000000L) ~ ("failcnt" -> 0) ~ ("limit" -> MemLimit) ~
        ("stats" -> (("cache" -> usage / 5) ~ ("rss" -> usage * 4 / 5) ~ ("active_anon" -> usage / 2) ~ ("inactive_file" -> usage / 10) ~
          ("pgfault" -> (s * 100).toLong) ~ ("pgmajfault" -> (s / 10).toLong) ~ ("total_cache" -> usage / 5) ~ ("total_rss" -> usage * 4 / 5)))
    }

    private def network(s: Double): JValue =
      ("rx_bytes" -> (s * 2000).toLong) ~ ("rx_packets" -> (s * 20).toLong) ~ ("rx_errors" -> 0) ~ ("rx_dropped" -> 0) ~
        ("tx_bytes" -> (s * 1000).toLong) ~ ("tx_packets" -> (s * 10).toLong) ~ ("tx_errors" -> 0) ~ ("tx_dropped" -> 0)

    private def blkio(s: Double): JValue = {
      def entries(read: Long, write: Long): JValue = List("Read" -> read, "Write" -> write, "Total" -> (read + write)).map {
        case (op, v) => ("major" -> 8) ~ ("minor" -> 0) ~ ("op" -> op) ~ ("value" -> v)
      }
      ("io_service_bytes_recursive" -> entries((s * 4096).toLong, (s * 8192).toLong)) ~
        ("io_serviced_recursive" -> entries(s.toLong, (s * 2).toLong))
    }
  }

  /** Arguments: port, description file. Runs until the process ends. */
  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println("usage: DockerEngineStandIn <port> <containers JSON file>")
      sys.exit(2)
    }
    val standIn = new DockerEngineStandIn(args(0).toInt, new File(args(1))).start()
    sys.addShutdownHook(standIn.stop())
    println(s"Docker engine stand-in at ${standIn.uri}")
  }
}
