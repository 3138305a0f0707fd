package com.quavenor.testkit

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.quavenor.interchange.collector.v1.{CollectorConfiguration, KVPair}
import com.quavenor.standin.ReceiverStandIn
import org.apache.commons.io.FileUtils

import scala.jdk.CollectionConverters._

/**
 * A collector home made from example/home with the given sources, the receiver stand-in in this JVM, and the
 * collector started through its real start class in a process of its own (its working directory is the home).
 */
class CollectorRun(sourcesJson: String, collectorProperties: Map[String, String] = Map.empty,
                   userProperties: Map[String, String] = Map.empty, sinksJson: Option[String] = None) {
  val dir: File = Files.createTempDirectory("collector-test").toFile
  val home = new File(dir, "home")
  FileUtils.copyDirectory(new File("example/home"), home)
  FileUtils.writeStringToFile(new File(home, "sources.json"), sourcesJson, UTF_8)
  private val sinksFile = sinksJson.map { json => val f = new File(dir, "sinks.json"); FileUtils.writeStringToFile(f, json, UTF_8); f }
  val received = new File(dir, "received.txt")
  val standIn: ReceiverStandIn = new ReceiverStandIn(0, received, sinksFile).start()
  append("config/collector.properties", collectorProperties)
  append("config/user.properties", userProperties + ("url" -> standIn.baseUrl))
  private var process: Option[Process] = None
  /** Extra options for the collector's JVM (e.g. -D settings an outside library reads). */
  var jvmOptions: Seq[String] = Nil

  /** A properties file of the home as it is now, e.g. "config/collector.properties". */
  def properties(file: String): java.util.Properties = {
    val all = new java.util.Properties()
    all.load(new java.io.StringReader(FileUtils.readFileToString(new File(home, file), UTF_8)))
    all
  }

  private def append(file: String, props: Map[String, String]): Unit = {
    val all = properties(file)
    props.foreach { case (k, v) => all.setProperty(k, v) }
    val out = new java.io.FileWriter(new File(home, file))
    try all.store(out, null) finally out.close()
  }

  def start(): Unit = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val tmp = new File(dir, "tmp") // its own temp folder, so piles dumped on a server error stay with this run
    tmp.mkdirs()
    process = Some(new ProcessBuilder((Seq(java, "-Dlog4j2.configurationFile=config/log4j2.xml", "-Djava.library.path=/usr/lib/jni",
      s"-Djava.io.tmpdir=$tmp") ++ jvmOptions ++
      Seq("-cp", System.getProperty("java.class.path"), "com.quavenor.scala.collector.Collector")): _*)
      .directory(home).redirectErrorStream(true).redirectOutput(new File(dir, "stdout.txt")).start())
  }

  /** Stops the collector the way the service manager does (SIGTERM), so it runs its shutdown. */
  def stop(): Unit = process.foreach { p => p.destroy(); p.waitFor(30, TimeUnit.SECONDS); p.destroyForcibly() }

  /** Ends the collector at once (SIGKILL), for runs whose sources take long to stop. */
  def kill(): Unit = process.foreach(_.destroyForcibly().waitFor())

  def lines: Seq[String] = if (received.exists) FileUtils.readLines(received, UTF_8).asScala.toSeq else Seq.empty

  /** Waits until the received lines satisfy the condition; fails with them and the collector's log otherwise. */
  def await(what: String, timeoutMs: Long = 60000)(condition: Seq[String] => Boolean): Seq[String] = {
    val end = System.currentTimeMillis + timeoutMs
    while (!condition(lines) && System.currentTimeMillis < end) Thread.sleep(200)
    if (!condition(lines)) {
      val log = new File(home, "logs/collector.log")
      val tail = if (log.exists) FileUtils.readLines(log, UTF_8).asScala.takeRight(60).mkString("\n") else ""
      throw new AssertionError(s"Timed out waiting for $what; received: ${lines.mkString(" | ")}\n$tail")
    }
    lines
  }

  /** The collector's log so far. */
  def log: String = { val f = new File(home, "logs/collector.log"); if (f.exists) FileUtils.readFileToString(f, UTF_8) else "" }

  /** Waits until the condition holds (e.g. on `log` or files of the home); fails with the log's tail otherwise. */
  def awaitThat(what: String, timeoutMs: Long = 60000)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + timeoutMs
    while (!condition && System.currentTimeMillis < end) Thread.sleep(200)
    if (!condition) throw new AssertionError(s"Timed out waiting for $what\n${log.linesIterator.toSeq.takeRight(60).mkString("\n")}")
  }

  def close(): Unit = {
    stop()
    standIn.stop()
    FileUtils.deleteQuietly(dir)
  }
}

object CollectorRun {
  /** The sources JSON of one local file source that reads dir's *.log files. */
  def localFileSources(name: String, dir: File): String =
    s"""{"api.version":"v1","sources":[{"sourceType":"LocalFile","name":"$name","pathExpression":"${dir.getPath}/*.log"}]}"""

  /** A port nothing listens on now. */
  def freePort(): Int = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }

  /** The key/value configuration the service sends with configureCollector. */
  def configuration(pairs: (String, String)*): CollectorConfiguration = {
    val c = new CollectorConfiguration()
    c.setConfiguration(pairs.map { case (k, v) => new KVPair(k, v) }.asJava)
    c
  }
}
