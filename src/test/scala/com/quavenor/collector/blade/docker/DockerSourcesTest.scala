package com.quavenor.collector.blade.docker

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.collector.util.LongRunner
import com.quavenor.receiver.metrics.DatapointSerializer
import com.quavenor.standin.DockerEngineStandIn
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.jdk.CollectionConverters._

/** One collector run with a Docker log source and two Docker stats sources (logs, metrics) on the engine stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DockerSourcesTest {
  /**
   * Also sets the wait for short's lines: (30 + 30) * 1000 = 60000 ms.
   */
  private val ShortStartsAfter = 30 // seconds after the engine's start: the collector is up by then
  private val description = File.createTempFile("containers", ".json")
  private var engine: DockerEngineStandIn = _
  private var run: CollectorRun = _
  /** (host, category, name, line) of each message received. */
  private val received = new ConcurrentLinkedQueue[(String, String, String, String)]()

  /**
   * Takes a snapshot of the queue and keeps the messages whose category passes the test.
   */
  private def messages(source: String => Boolean) = received.asScala.toSeq.filter(m => source(m._2))

  @BeforeAll def start(): Unit = {
    FileUtils.writeStringToFile(description,
      s"""[{"name": "web", "labels": {"app": "shop"}, "linesPerSecond": 2, "stderrEvery": 3},
         | {"name": "short", "labels": {"app": "batch"}, "startAfter": $ShortStartsAfter, "stopAfter": 6}]""".stripMargin, UTF_8)
    engine = new DockerEngineStandIn(0, description).start()
    def source(kind: String, name: String, more: String) =
      s"""{"sourceType": "$kind", "name": "$name", "uri": "${engine.uri}", "allContainers": true, "specifiedContainers": [] $more}"""
    run = new CollectorRun(s"""{"api.version": "v1", "sources": [
      ${source("DockerLog", "docker-logs", """, "collectEvents": false, "category": "logs/{{container.Name}}/{{label.app}}"""")},
      ${source("DockerStats", "docker-stats", """, "pollInterval": 1000, "category": "stats"""")},
      ${source("DockerStats", "docker-metrics", """, "pollInterval": 1000, "category": "metrics", "contentType": "DockerMetrics"""")}
      ]}""")
    run.standIn.onMessage = (m, line) => received.add((String.valueOf(m.getHost), String.valueOf(m.getCategory), String.valueOf(m.getName), line))
    run.start()
  }

  @AfterAll def stop(): Unit = {
    Option(run).foreach(_.close())
    Option(engine).foreach(_.stop())
    description.delete()
  }

  @Test def logSourceSendsEachContainersLinesWithItsMetadata(): Unit = {
    run.await("web's first lines, stdout and stderr")(l => (0 to 3).forall(n => l.contains(s"web line $n")))
    val web = messages(_.startsWith("logs/")).filter(_._4.startsWith("web line"))
    assertTrue(web.nonEmpty)
    web.foreach(m => assertEquals(("127.0.0.1", "logs/web/shop", "web"), (m._1, m._2, m._3)))
    val numbers = web.map(_._4.stripPrefix("web line ").toInt)
    // If any line number came twice, distinct would shorten the sequence and the check would fail.
    assertEquals(numbers.distinct, numbers, "each line once")
  }

  @Test def statsSourceSendsStatsAsLogMessagesAndAsMetricDatapoints(): Unit = {
    // Waits for at least two stats log messages and at least one datapoint.
    run.await("stats as log messages and as datapoints")(_ => messages(_ == "stats").size >= 2 && messages(_ == "metrics").nonEmpty)
    val logs = messages(_ == "stats").filter(_._3 == "web")
    assertTrue(logs.nonEmpty)
    // The log-message form carries the stats JSON itself, so its cpu_stats and memory_stats fields
    // show up in the line.
    logs.foreach(m => assertTrue(m._4.contains("\"cpu_stats\"") && m._4.contains("\"memory_stats\""), m._4))
    val datapoints = messages(_ == "metrics").filter(_._3 == "web").map(m => DatapointSerializer.metricFromJson(m._4))
    val names = datapoints.map(_.name).toSet
    assertTrue(names.exists(_.startsWith("cpu_")) && names.exists(_.startsWith("memory_")), names.toString)
    assertTrue(datapoints.forall(_.average.isDefined))
  }

  @Test def aContainerThatStopsStopsItsInput(): Unit = {
    // short writes a line a second for six seconds: lines 0 to 5, all sent; then its three inputs stop
    run.await("all of short's lines", (ShortStartsAfter + 30) * 1000L)(l => (0 to 5).forall(n => l.contains(s"short line $n")))
    val inputs = Seq("DockerLogInput", "DockerStatsInput", "DockerStatsMetricInput")
    // The log source, the stats source and the metrics source each log stopping short within 20 s.
    run.awaitThat("each of short's inputs stopping", 20000)(inputs.forall(i => run.log.contains(s"$i - Stop input short")))
    def shortStats = messages(c => c == "stats" || c == "metrics").count(_._3 == "short")
    val (before, webBefore) = (shortStats, messages(_ == "stats").count(_._3 == "web"))
    // Over three seconds of one-second polls, web's stats keep growing while short's count has to
    // stay where it was.
    Thread.sleep(3000)
    assertEquals(before, shortStats, "no more stats from the stopped container")
    assertTrue(messages(_ == "stats").count(_._3 == "web") > webBefore, "the running container's stats go on")
    assertEquals((0 to 5).map(n => s"short line $n"), run.lines.filter(_.startsWith("short line ")).sorted)
    messages(_.startsWith("logs/")).filter(_._4.startsWith("short line"))
      .foreach(m => assertEquals(("127.0.0.1", "logs/short/batch", "short"), (m._1, m._2, m._3)))
  }

  /** As in the docker monitor, the task may return when interrupted and each completion starts the runner again. */
  @Test def aStoppedRunnerStaysStoppedEvenWhenItsTaskReturnsOnTheInterrupt(): Unit = {
    val runs = new java.util.concurrent.atomic.AtomicInteger
    var runner: LongRunner[String, Unit] = null
    // runner is assigned before start, so the onCompleted closure sees it. Each completion starts
    // the runner again, and each run sleeps 300 ms.
    runner = new LongRunner[String, Unit](
      initialTask = _ => { runs.incrementAndGet(); try Thread.sleep(300) catch { case _: InterruptedException => } },
      onCompleted = _ => runner.start("again"),
      threadName = "runner-test")
    runner.start("first")
    Thread.sleep(700)
    // stop interrupts the sleeping task, which returns normally and so calls onCompleted. That
    // restart attempt must not run the task again.
    runner.stop()
    Thread.sleep(800)
    val afterStop = runs.get
    // Waits a second after the count is read: had a run slipped through, the count would have
    // grown.
    Thread.sleep(1000)
    assertFalse(runner.isRunning, "stopped")
    assertEquals(afterStop, runs.get, "no task runs after stop")
    // A start after stop must run the task again.
    runner.start("restart")
    Thread.sleep(500)
    assertTrue(runner.isRunning, "a start after stop runs again")
    runner.stop()
  }
}
