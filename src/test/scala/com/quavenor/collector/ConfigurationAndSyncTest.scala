package com.quavenor.collector

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.testkit.CollectorRun
import com.quavenor.testkit.CollectorRun.{configuration, localFileSources}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfigurationAndSyncTest {

  @Test def configureCollectorIsStoredAndTakesEffectWithoutRestartAndCallsSubscribedCallbacks(): Unit = {
    val logs = java.nio.file.Files.createTempDirectory("configure-logs").toFile
    val log = new File(logs, "app.log")
    FileUtils.writeStringToFile(log, "line 1 " + "." * 2100 + "\n", UTF_8) // past the fingerprint size
    val run = new CollectorRun(localFileSources("app", logs), Map("config.retriever.pulse" -> "3000"))
    try {
      run.start()
      run.await("the first line")(_.exists(_.startsWith("line 1")))
      // Until the configuration arrives no request is deflated, which makes the later count
      // meaningful.
      assertEquals(0, run.standIn.count("Content-Encoding: deflate"))
      run.standIn.sendInbound(_.configureCollector(configuration(
        "installed.collector.zstd.compression.enabled" -> "false", "collector.collection.pause" -> "true")))
      def stored = run.properties("config/collector.properties")
      run.awaitThat("the pause callback")(run.log.contains("to state 'Paused'"))
      run.awaitThat("the key stored")(stored.getProperty("installed.collector.zstd.compression.enabled") == "false")
      assertNull(stored.getProperty("collector.collection.pause"), "a key with a callback only goes to the callback")

      FileUtils.writeStringToFile(log, "line 2\n", UTF_8, true)
      // Five seconds is enough for a read had the blades not been paused, so the missing line
      // proves the pause.
      Thread.sleep(5000)
      assertFalse(run.lines.contains("line 2"), "paused: the blades don't read")
      run.standIn.sendInbound(_.configureCollector(configuration("collector.collection.pause" -> "false")))
      // The line written while paused is still read after the resume, since the file was only not
      // read.
      run.await("the line written while paused")(_.contains("line 2"))
      // the dynamic configuration re-reads the file every 30 s: then the requests go deflated
      run.awaitThat("deflate requests", 45000)(run.standIn.count("Content-Encoding: deflate") > 0)
      assertEquals(0, run.standIn.count("synchronize-collector"), "`sources` are not synchronized")
    } finally {
      run.close()
      FileUtils.deleteQuietly(logs)
    }
  }

  @Test def syncedSourcesFolderIsMergedSentAndResentOnChange(): Unit = {
    val top = java.nio.file.Files.createTempDirectory("sync-sources").toFile
    val (sources, logsA, logsB) = (new File(top, "sources"), new File(top, "a"), new File(top, "b"))
    Seq(sources, logsA, logsB).foreach(_.mkdirs())
    FileUtils.writeStringToFile(new File(sources, "a.json"), localFileSources("a", logsA), UTF_8)
    FileUtils.writeStringToFile(new File(logsA, "a.log"), "from a\n", UTF_8)
    // No sources are given directly; every source comes from the synced folder.
    val run = new CollectorRun("{}", userProperties = Map("syncSources" -> sources.getPath))
    try {
      run.start()
      run.await("the line of the registered source")(_.contains("from a"))
      // One folder with one file gives exactly one synchronization.
      run.awaitThat("the first synchronization")(run.standIn.count("synchronize-collector") == 1)

      val b = new File(top, "b.json") // moved in whole, so no sync reads it half written
      FileUtils.writeStringToFile(b, localFileSources("b", logsB), UTF_8)
      FileUtils.moveFileToDirectory(b, sources, false)
      FileUtils.writeStringToFile(new File(logsB, "b.log"), "from b\n", UTF_8)
      run.await("the line of the source added to the folder")(_.contains("from b"))
      // Adding b.json gives exactly one more synchronization, so the count is 2.
      assertEquals(2, run.standIn.count("synchronize-collector"))
      FileUtils.writeStringToFile(new File(logsA, "a2.log"), "from a, still synced\n", UTF_8)
      val lines = run.await("the merged first source still read")(_.contains("from a, still synced"))
      // A new file in a's folder is still read after b was merged in, so a was not dropped from
      // the set. Sorting makes the order of arrival irrelevant.
      assertEquals(Seq("from a", "from a, still synced", "from b"), lines.sorted)
    } finally {
      run.close()
      FileUtils.deleteQuietly(top)
    }
  }
}
