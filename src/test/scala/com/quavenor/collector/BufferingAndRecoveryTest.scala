package com.quavenor.collector

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BufferingAndRecoveryTest {
  // The first line is longer than the file fingerprint (2048 bytes), so appending keeps the file's fingerprint.
  private val firstLine = "line 1 " + "." * 2100

  private def withLog(test: (File, CollectorRun) => Unit): Unit = {
    val logs = java.nio.file.Files.createTempDirectory("buffering-logs").toFile
    val log = new File(logs, "app.log")
    FileUtils.writeStringToFile(log, firstLine + "\n", UTF_8)
    val run = new CollectorRun(
      CollectorRun.localFileSources("app", logs),
      Map("offline.numRetries" -> "1", "http.transmitter.retry.sleep.ms" -> "500"))
    try test(log, run) finally {
      run.close()
      FileUtils.deleteQuietly(logs)
    }
  }

  private def append(log: File, line: String): Unit = FileUtils.writeStringToFile(log, line + "\n", UTF_8, true)

  private def assertEachOnce(run: CollectorRun, expected: String*): Unit =
    assertEquals(expected.toSeq, run.lines.map(_.take(6)).sorted)

  @Test def linesWrittenWhileTheReceiverIsUnreachableArriveOnceEachWhenItIsBackAcrossARestart(): Unit = withLog { (log, run) =>
    run.start()
    run.await("the first line")(_.exists(_.startsWith("line 1")))
    run.standIn.reachable(false)
    append(log, "line 2")
    run.awaitThat("the collector going offline")(run.log.contains("from state 'Online' to state 'Offline'"))
    append(log, "line 3")
    Thread.sleep(4000) // a scan reads it
    run.stop()
    // .page files under cache are how the queued, unsent lines survive the stop.
    assertTrue(new File(run.home, "cache").list.exists(_.endsWith(".page")), "the log queue kept its items on disk")

    run.start()
    // The receiver is still unreachable here, so the restarted collector comes up offline rather
    // than online.
    run.awaitThat("the start going offline")(run.log.contains("from state 'Initializing' to state 'Offline'"))
    run.standIn.reachable(true)
    run.await("the lines written while unreachable")(_.exists(_.startsWith("line 3")))
    run.awaitThat("the collector going online again")(run.log.contains("from state 'Offline' to state 'Online'"))
    // Gives any resent duplicate time to arrive before the once-each check.
    Thread.sleep(3000)
    assertEachOnce(run, "line 1", "line 2", "line 3")
  }

  @Test def aPileAnsweredWithAServerErrorIsDumpedAndArrivesThroughTheRecovererAfterARestart(): Unit = withLog { (log, run) =>
    // the dump folder under the collector's temp directory
    def dumps = Option(new File(run.dir, "tmp").listFiles).toSeq.flatten.filter(_.getName.endsWith("-corrupted")).flatMap(_.list)
    run.start()
    run.await("the first line")(_.exists(_.startsWith("line 1")))
    run.standIn.failMessagePiles(1)
    append(log, "line 2")
    run.awaitThat("the pile dumped")(dumps.nonEmpty)
    append(log, "line 3")
    run.await("the next line")(_.exists(_.startsWith("line 3")))
    assertFalse(run.lines.exists(_.startsWith("line 2")))
    run.stop()
    // restarted writing deflate: the dumped pile still goes out in the zstd it was written in
    FileUtils.writeStringToFile(new File(run.home, "config/collector.properties"),
      "\ninstalled.collector.zstd.compression.enabled=false\n", UTF_8, true)

    run.start()
    run.await("the dumped line")(_.exists(_.startsWith("line 2")))
    assertEachOnce(run, "line 1", "line 2", "line 3")
    run.awaitThat("the dump removed")(dumps.isEmpty)
  }
}
