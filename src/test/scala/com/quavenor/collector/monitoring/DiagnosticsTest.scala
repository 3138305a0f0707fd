/*
 * Checks the collector's self-diagnostics against one collector process that the whole class
 * shares: log collection to the receiver switched on and off, the periodic metrics log, and thread
 * dumps that end at a time the service sets. With the PER_CLASS lifecycle, start runs once before
 * all tests and stop once after them, so every test reads the same run and log file. The CPU
 * monitor runs in this JVM instead, with a ResourceUser that records each decision in a queue. A
 * busy-looping thread pushes this process's CPU use past the target of 20, and the test expects
 * the decision to be "lower".
 */
package com.quavenor.collector.monitoring

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.text.SimpleDateFormat
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.quavenor.collector.RemoteConfiguration
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.hyperic.sigar.Sigar
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.jdk.CollectionConverters._

/** One collector run for its own log collection, metrics log and thread dumps; the CPU monitor on its own classes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiagnosticsTest {
  /**
   * The three 1000 ms settings make the metrics log recur about every second, which the interval
   * check in metricsLogAppearsAtItsIntervalWithTheHostsValues relies on.
   */
  private val run = new CollectorRun("""{"api.version": "v1", "sources": []}""", Map("config.retriever.pulse" -> "1000",
    "collector.metrics.dumper.millis" -> "1000", "threadDumps.frequencyMs" -> "1000"))
  private val logFile = new File(run.home, "logs/collector.log")
  /**
   * Reads the whole file again on each call and gives Nil until the collector creates it, so
   * polling can begin before the file exists.
   */
  private def log: Seq[String] = if (logFile.exists) FileUtils.readLines(logFile, UTF_8).asScala.toSeq else Nil
  /**
   * Reuses run.await's polling, timeout and failure message, but ignores the received lines it
   * passes and tests the collector's log instead.
   */
  private def awaitLog(what: String)(condition: Seq[String] => Boolean): Seq[String] =
    run.await(what)(_ => condition(log))

  // The CPU monitor looks once a minute, so it starts with the class: the collector run goes on meanwhile.
  private val cpuDecisions = new LinkedBlockingQueue[String]()
  private val cpuTargets = File.createTempFile("collector", ".properties")
  /**
   * Volatile so the burner thread sees the change made from the test thread and leaves its loop.
   */
  @volatile private var burning = true
  private val burner = new Thread(() => { var x = 0L; while (burning) x += 1 }, "burner")

  @BeforeAll def start(): Unit = {
    val monitor = new CollectorResourceMonitor(new Sigar)
    val configuration = new RemoteConfiguration(cpuTargets)
    monitor.initialize(configuration)
    monitor += new ResourceUser {
      def resetConsumption(): Unit = cpuDecisions.add("reset")
      def lowerConsumption(): Unit = cpuDecisions.add("lower")
      def increaseConsumption(): Unit = cpuDecisions.add("increase")
    }
    monitor.currentResourceUsage // Sigar measures a process's CPU from its first reading on
    configuration.parse(Map("cpuTarget" -> "20")) // as configureCollector passes a key that has no callback
    // A daemon thread, so a loop that was never stopped cannot keep the test JVM alive.
    burner.setDaemon(true)
    burner.start()
    run.start()
    // Every test then starts after the collector has fetched its configuration from the receiver
    // at least once.
    awaitLog("the first configuration")(_.exists(_.contains("Retrieved configuration from service")))
  }

  @AfterAll def stop(): Unit = {
    // Also ends the load when the CPU test failed or never ran.
    burning = false
    run.close()
    cpuTargets.delete()
  }

  @Test def cpuUseOverItsTargetLowersTheConsumptionOfTheInputs(): Unit = {
    // poll gives null after 80 s without a decision, and the test then fails. Only the first
    // decision counts, so a "reset" or "increase" first also fails.
    assertEquals("lower", cpuDecisions.poll(80, TimeUnit.SECONDS))
    burning = false
  }

  @Test def remoteLoggingSwitchedOnSendsTheLogToTheEndpointAndSwitchedOffStops(): Unit = {
    run.standIn.collectorSettings ++= Map("collector.log.collection.endpoint" -> s"${run.standIn.baseUrl}/collector-log",
      "collector.log.collection.enabled" -> "true")
    // run.await looks at the received lines, so this waits until the collector's own log lines
    // arrive at the receiver.
    run.await("the collector's own log lines")(_.exists(_.contains(" com.quavenor.collector.monitoring.CollectorUsageLogger - ")))
    run.standIn.collectorSettings += "collector.log.collection.enabled" -> "false"
    awaitLog("remote logging switched off")(_.exists(_.contains("Disabled diagnostic collector logging")))
    // The extra second lets a batch already in flight land before counting; no new posts over the
    // next 3 s shows that sending stopped.
    Thread.sleep(1000) // a batch under way
    val posted = run.standIn.count("collector-log")
    Thread.sleep(3000)
    assertEquals(posted, run.standIn.count("collector-log"))
  }

  @Test def metricsLogAppearsAtItsIntervalWithTheHostsValues(): Unit = {
    // Three dumps give two intervals to check.
    val lines = awaitLog("three metrics dumps")(_.count(_.contains("CollectorUsageLogger - ")) >= 3)
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS")
    // The first 23 characters are exactly the yyyy-MM-dd HH:mm:ss,SSS timestamp.
    val times = lines.filter(_.contains("CollectorUsageLogger - ")).map(l => format.parse(l.take(23)).getTime)
    // Each pair of consecutive dumps must be 900 to 5000 ms apart; for example, dumps 1010 ms
    // apart pass and dumps 800 ms apart fail.
    times.zip(times.tail).foreach { case (a, b) => assertTrue(b - a >= 900 && b - a <= 5000, s"interval ${b - a} ms") }
    // /proc/meminfo gives MemTotal in kB as its second field, so 16384000 kB becomes 16777216000
    // bytes; this needs a Linux host.
    val memTotal = FileUtils.readLines(new File("/proc/meminfo"), UTF_8).asScala.find(_.startsWith("MemTotal:")).get
      .split("\\s+")(1).toLong * 1024
    assertTrue(lines.exists(l => l.startsWith("[OS Memory Consumption]") && l.contains(s"total_memory=$memTotal")))
    assertTrue(lines.exists(_.startsWith("[OS Process Data] - pid=")), "the collector's own process")
  }

  @Test def threadDumpsRunUntilTheTimeTheServiceSets(): Unit = {
    val until = System.currentTimeMillis + 4000
    run.standIn.collectorSettings += "collector.log.collection.debug.threaddump" -> until.toString
    awaitLog("a thread dump")(_.exists(_.contains("Thread dump:")))
    // Sleeps until 1.5 s past the end time so that a dump already under way can finish; for
    // example, if the first dump appears 1200 ms in, it sleeps 4300 ms. After that the count must
    // not grow.
    Thread.sleep(math.max(0, until + 1500 - System.currentTimeMillis))
    val dumps = log.count(_.contains("Thread dump:"))
    Thread.sleep(2500)
    assertEquals(dumps, log.count(_.contains("Thread dump:")))
  }
}
