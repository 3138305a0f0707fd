/*
 * Defines three sources: a script that runs every second, an alert source that runs alert.sh, and
 * a local file whose line marks that the blades are configured. The first two tests each enable
 * only one of enableScriptSource and enableActionSource, then check the enabled source works and
 * the other one produces nothing. The last test drives an InputStreamLineConsumer directly with a
 * stream whose every read fails.
 */
package com.quavenor.collector.blade.script

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.quavenor.interchange.collector.v1.{KVPair, KVPairGroup, SearchResult}
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ScriptAndAlertSourceTest {
  private val dir = Files.createTempDirectory("script-test").toFile
  private val marker = new File(dir, "marker.log")
  FileUtils.writeStringToFile(marker, "blades configured\n", UTF_8)
  private val alertScript = new File(dir, "alert.sh")
  // The script prints "alert for" and then the contents of the file given as its first argument.
  FileUtils.writeStringToFile(alertScript, "echo \"alert for $(cat \"$1\")\"\n", UTF_8)
  alertScript.setExecutable(true)

  private val sources =
    // $$ yields a literal $, so the shell runs date +%s%N and makes every tick line unique; \\n
    // becomes a newline inside the JSON script.
    s"""{"api.version": "v1", "sources": [
       | {"sourceType": "Script", "name": "ticker", "category": "scripts", "cronExpression": "* * * * * ?",
       |  "multiLineProcessing": false, "commands": ["/bin/sh"], "script": "echo tick $$(date +%s%N)\\necho second line", "timeout": 5000},
       | {"sourceType": "Alert", "name": "action", "commands": ["/bin/sh"], "scriptFile": "${alertScript.getPath}",
       |  "timestampParsing": false},
       | {"sourceType": "LocalFile", "name": "marker", "pathExpression": "${marker.getPath}"}]}""".stripMargin

  private def alert(run: CollectorRun): Unit = {
    val id = run.standIn.sourceId("action").get
    def group(kv: (String, String)*) = new KVPairGroup(kv.map { case (k, v) => new KVPair(k, v) }.asJava)
    // Sends the action source, by its id, a search result with a severity row and a _raw row.
    run.standIn.sendInbound(_.alertSearchResult(new SearchResult(id, "disk full", "error | count", 1L, 2L, "s-1",
      "http://search/1", group("severity" -> "high"), List(group("_raw" -> "disk error")).asJava, List.empty[KVPairGroup].asJava)))
  }

  @Test def scriptSourceSendsEachRunsLinesOnItsCronAndAlertsAreRefusedWithoutEnableActionSource(): Unit = {
    val run = new CollectorRun(sources, userProperties = Map("enableScriptSource" -> "true"))
    val metadata = new java.util.concurrent.ConcurrentLinkedQueue[String]()
    run.standIn.onMessage = (m, line) => if (line.startsWith("tick")) metadata.add(s"${m.getName}/${m.getCategory}")
    // Counts distinct tick lines, so the result is the number of script runs.
    def ticks(lines: Seq[String]) = lines.filter(_.startsWith("tick ")).distinct.size
    try {
      run.start()
      run.await("three runs of the script")(ticks(_) >= 3)
      assertTrue(run.lines.count(_ == "second line") >= 2)
      assertEquals(Set("ticker/scripts"), metadata.asScala.toSet)

      alert(run)
      val seen = ticks(run.lines)
      // Three more runs give an alert time to run before its absence is checked.
      run.await("three more runs after the alert")(ticks(_) >= seen + 3)
      assertFalse(run.lines.exists(_.startsWith("alert for")), run.lines.mkString("\n"))
      // The alerts directory stays empty.
      assertEquals(0, new File(run.home, "alerts").list.length)
    } finally {
      run.close()
      FileUtils.deleteQuietly(dir)
    }
  }

  @Test def alertSourceRunsItsScriptWithTheSearchResultAndScriptSourcesAreDroppedWithoutEnableScriptSource(): Unit = {
    val run = new CollectorRun(sources, userProperties = Map("enableActionSource" -> "true"))
    try {
      run.start()
      // The marker line shows the blades are configured before the alert is sent.
      run.await("the marker line")(_.contains("blades configured"))
      alert(run)
      val lines = run.await("the alert script's output")(_.exists(_.startsWith("alert for")))
      val output = lines.find(_.startsWith("alert for")).get
      assertTrue(output.contains("\"searchName\":\"disk full\"") && output.contains("\"_raw\":\"disk error\"") &&
        output.contains("\"severity\":\"high\""), output)
      // No tick lines means the script source was dropped.
      assertFalse(lines.exists(_.startsWith("tick")), lines.mkString("\n"))
    } finally {
      run.close()
      FileUtils.deleteQuietly(dir)
    }
  }

  /** A read error on a script's output still ends the consumer, so the script run does not hang waiting for it. */
  @Test def lineConsumerFinishesWhenItsStreamFailsToRead(): Unit = {
    // Every read throws.
    val failing = new java.io.InputStream { override def read(): Int = throw new java.io.IOException("pipe broken") }
    val consumer = new InputStreamLineConsumer("test", failing, _ => ())
    consumer.start()
    val waiter = new Thread(() => consumer.waitTillFinish())
    waiter.setDaemon(true)
    waiter.start()
    // Waits at most 5 s; a waiter still alive means waitTillFinish did not return.
    waiter.join(5000)
    try assertFalse(waiter.isAlive, "waitTillFinish must return after a read error")
    finally consumer.stop()
  }
}
