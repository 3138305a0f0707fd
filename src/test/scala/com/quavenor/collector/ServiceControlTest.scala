package com.quavenor.collector

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.interchange.collector.quota.QuotaErrorType
import com.quavenor.standin.ReceiverStandIn
import com.quavenor.testkit.CollectorRun
import com.quavenor.testkit.CollectorRun.configuration
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ServiceControlTest {
  /** One run: quota acks and errors, a receiver URL that fails its ping then one that answers, deactivation, and the
    * heartbeat, metric and health status counts over the whole run. */
  @Test def quotaReceiverUrlChangeDeactivationAndHeartbeatsFromTheService(): Unit = {
    val logs = java.nio.file.Files.createTempDirectory("control-logs").toFile
    val log = new File(logs, "app.log")
    def append(line: String): Unit = FileUtils.writeStringToFile(log, line + "\n", UTF_8, true)
    append("line 1 " + "." * 2100) // past the fingerprint size
    val run = new CollectorRun(CollectorRun.localFileSources("app", logs))
    // quota enforcement on (Enabled), 3000 units granted per report and a 1 s wait (the stand-in's)
    run.standIn.collectorSettings = Map("receiver.quota.v2" -> "2", "receiver.quota.batchSize" -> "3000")
    val moved = new File(run.dir, "received-2.txt")
    val second = new ReceiverStandIn(0, moved).start()
    def movedLines = if (moved.exists) FileUtils.readLines(moved, UTF_8).asScala.toSeq else Seq.empty
    def both(name: String) = run.standIn.count(name) + second.count(name)
    try {
      run.start()
      run.await("the first line")(_.exists(_.startsWith("line 1")))
      run.awaitThat("a quota report acknowledged")(run.log.contains("QuotaEnforcerServer ack"))
      assertTrue(run.standIn.count("reportQuotaUsage") > 0)

      // errors: the enforcer goes on with the average wait of the acks so far, granting 3000 units per wait
      run.standIn.quotaError = Some(QuotaErrorType.ResourceUnavailable.id)
      val reports = run.standIn.count("reportQuotaUsage")
      val started = System.currentTimeMillis
      append("line 2 " + "." * 12000)
      run.await("the long line")(_.exists(_.startsWith("line 2")))
      assertTrue(System.currentTimeMillis - started >= 3000, "the inputs were held for the quota")
      assertTrue(run.standIn.count("reportQuotaUsage") >= reports + 4)
      run.standIn.quotaError = None

      run.standIn.sendInbound(_.configureCollector(configuration("receiver.url" -> "http://localhost:1")))
      run.awaitThat("the failed ping reverted")(run.log.contains("Reverting back to"))
      def stored = run.properties("config/collector.properties")
      run.awaitThat("the current URL stored back")(stored.getProperty("receiver.url") == run.standIn.baseUrl)

      second.knowCollectorsOf(run.standIn)
      run.standIn.sendInbound(_.configureCollector(configuration("receiver.url" -> second.baseUrl)))
      run.awaitThat("the new URL adopted")(run.log.contains(s"Pointing collector to ${second.baseUrl}"))
      append("line 3")
      run.awaitThat("the line at the new URL")(movedLines.contains("line 3"))
      assertEquals(Seq("line 3"), movedLines)
      assertFalse(run.lines.contains("line 3"))

      second.sendInbound(_.deactivate(false))
      run.awaitThat("deactivated")(run.log.contains("to state 'Deactivate'"))
      append("line 4")
      // the heartbeat goes on: every 15 s, every fifth beat a metric with a health status
      run.awaitThat("a metric and a health status", 90000)(both("sendMetric") > 0 && both("sendHealthStatus") > 0)
      assertTrue(both("sendHeartbeat") >= 3)
      assertEquals(Seq("line 3"), movedLines, "deactivated: the blades don't read")
    } finally {
      run.close()
      second.stop()
      FileUtils.deleteQuietly(logs)
    }
  }
}
