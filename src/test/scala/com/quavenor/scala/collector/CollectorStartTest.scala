/*
 * Runs a real collector on one local file source and checks registration, delivery, and resumption
 * across a stop. A line appended while the collector is stopped arrives after the restart, and the
 * sorted comparison of exactly three lines shows that none arrived twice. Registering once shows
 * that the restart reused the stored credentials.
 */
package com.quavenor.scala.collector

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CollectorStartTest {

  @Test def registersReceivesItsSourceAndSendsEachLineOnceAcrossARestart(): Unit = {
    val logs = java.nio.file.Files.createTempDirectory("start-logs").toFile
    val log = new File(logs, "app.log")
    // longer than the 2048-byte fingerprint, so a grown file is always recognised as the same file
    val first = "line 1 " + "x" * 2100
    FileUtils.writeStringToFile(log, first + "\n", UTF_8)
    val run = new CollectorRun(CollectorRun.localFileSources("app", logs))
    try {
      run.start()
      run.await("the first line")(_.contains(first))
      // The credentials file shows that registration completed.
      assertTrue(new File(run.home, "config/creds/main.properties").exists)
      assertTrue(run.standIn.count("sendHeartbeat") + run.standIn.count("getConfig") > 0)
      FileUtils.writeStringToFile(log, "line 2\n", UTF_8, true)
      run.await("the appended line")(_.contains("line 2"))
      run.stop()

      FileUtils.writeStringToFile(log, "line 3\n", UTF_8, true)
      run.start()
      val lines = run.await("the line written while stopped")(_.contains("line 3"))
      assertEquals(Seq(first, "line 2", "line 3"), lines.sorted)
      assertEquals(1, run.standIn.count("full-register-key"))
    } finally {
      run.close()
      FileUtils.deleteQuietly(logs)
    }
  }
}
